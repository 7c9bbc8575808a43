/*
 * Keeps layout callback registrations per activity. Each registration has the executor it runs on
 * and the last layout state it was handed.
 */
package windowlayout

import android.app.Activity
import layoutinfo.WindowLayoutState
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.function.Consumer

interface LayoutListener {
    fun dispatchToActivity(activity: Activity, layoutInfo: WindowLayoutState)
}

/** The layout callbacks registered for activities. */
class LayoutCallbackRegistry {
    /**
     * Copy-on-write, so the list can be walked while others register, without
     * ConcurrentModificationException.
     */
    @JvmField
    val listeners = CopyOnWriteArrayList<Registration>()

    /** A [callback] for [activity], run on [executor]; [lastInfo] is the last state handed to it. */
    class Registration(
        @JvmField val activity: Activity,
        @JvmField val executor: Executor,
        @JvmField val callback: Consumer<WindowLayoutState>
    ) {
        @JvmField
        var lastInfo: WindowLayoutState? = null
    }
}
