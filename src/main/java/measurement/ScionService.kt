/*
 * Components that expose a MeasurementLog, with channels per level plus plain and flagged variants
 * for errors and warnings; each channel takes a message and arguments.
 */
package measurement

interface ScionComponent {
    fun getLog(): MeasurementLog
}

interface ScionService : ScionComponent

interface LogChannel {
    fun log(message: String?, vararg args: Any?)
}

/** The channels a component logs to. */
interface MeasurementLog {
    val debug: LogChannel
    val verbose: LogChannel
    val info: LogChannel
    val error: LogChannel
    val plainError: LogChannel
    val flaggedError: LogChannel
    val warning: LogChannel
    val plainWarning: LogChannel
    val flaggedWarning: LogChannel
}
