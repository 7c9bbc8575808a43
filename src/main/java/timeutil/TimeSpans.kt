/*
 * Turns a count and unit into a Kotlin Duration, such as 30 minutes.
 */
package timeutil

import timing.TimeSpanUnit
import kotlin.time.Duration
import kotlin.time.toDuration

object TimeSpans {
    @JvmStatic
    fun of(n: Int, unit: TimeSpanUnit): Duration = n.toDuration(unit)
}
