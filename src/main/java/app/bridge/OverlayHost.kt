/*
 * A host that runs named sections of work and builds document overlays.
 */
package app.bridge

/** The local store that keeps document overlays. */
interface OverlayHost {
    /** Runs [task] as one unit of work named [name]. */
    fun runSection(name: String, task: Runnable)

    fun buildOverlays()
}
