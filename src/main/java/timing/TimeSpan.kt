/*
 * Wraps a Kotlin Duration; TimeSpanUnit is just another name for DurationUnit.
 */
package timing

import kotlin.time.Duration
import kotlin.time.DurationUnit

/** A length of time. */
data class TimeSpan(val value: Duration)

typealias TimeSpanUnit = DurationUnit
