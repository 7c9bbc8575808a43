// Stand-in for AndroidX's fragment manager, its pending permission requests, its fragment store and a
// fragment, with the members the permission result callback uses.
package androidx.fragment.app

import java.util.ArrayDeque

class FragmentManager {
    /** Pending permission requests, oldest first. */
    @JvmField
    val launchedFragments = ArrayDeque<LaunchedFragmentInfo>()

    @JvmField
    val fragmentStore = FragmentStore()

    /** A pending request: the fragment's who and the request code. */
    class LaunchedFragmentInfo(@JvmField val who: String, @JvmField val requestCode: Int)
}

class FragmentStore {
    @JvmField
    val fragments = ArrayList<Fragment>()

    /**
     * Searches only this flat list, whereas AndroidX's FragmentStore also searches each fragment's
     * child fragments.
     */
    fun findFragmentByWho(who: String): Fragment? = fragments.firstOrNull { it.who == who }
}

open class Fragment(@JvmField val who: String) {
    /** The permission result callback. */
    open fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    }
}
