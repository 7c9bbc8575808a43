/*
 * A Runnable that casts its holder's target to OverlayHost and builds its overlays.
 */
package tasks

import app.bridge.DispatchHolder
import app.bridge.OverlayHost

/** Kind 3 builds the overlays of its holder's host. */
class BoundTask(private val holder: DispatchHolder, @JvmField val kind: Int) : Runnable {
    override fun run() {
        (holder.target as OverlayHost).buildOverlays()
    }
}
