// Stand-in for AndroidX's fragment manager (P_2), its pending permission requests (L_2), its fragment
// store and a fragment, with the members the permission result callback uses.
package androidx.fragment.app

import java.util.ArrayDeque

class P_2 {
    /** Pending permission requests, oldest first. */
    @JvmField
    val E = ArrayDeque<L_2>()

    @JvmField
    val c = FragmentStore()
}

/** A pending request: the fragment's who and the request code. */
class L_2(@JvmField val a: String, @JvmField val b: Int)

class FragmentStore {
    @JvmField
    val fragments = ArrayList<Fragment>()

    fun findFragmentByWho(who: String): Fragment? = fragments.firstOrNull { it.who == who }
}

open class Fragment(@JvmField val who: String) {
    /** The permission result callback. */
    open fun E(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    }
}
