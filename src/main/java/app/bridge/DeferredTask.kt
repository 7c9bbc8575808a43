/*
 * When run, hands the stored layout state to one registration's callback, on whichever thread runs
 * this task.
 */
package app.bridge

import layoutinfo.WindowLayoutState
import windowlayout.LayoutCallbackRegistry

/** Kind 24 hands [info] to the callback of [listener]. */
class DeferredTask(
    @JvmField val kind: Int,
    private val listener: LayoutCallbackRegistry.Registration,
    private val info: WindowLayoutState
) : Runnable {
    override fun run() {
        listener.callback.accept(info)
    }
}
