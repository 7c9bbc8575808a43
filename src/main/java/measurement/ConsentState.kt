/*
 * Pairs consent states with one-character codes; decoding any other character, such as 'x', yields
 * UNINITIALIZED.
 */
package measurement

enum class ConsentState(@JvmField val code: Char) {
    UNINITIALIZED('-'),
    POLICY('+'),
    DENIED('0'),
    GRANTED('1')
}

object ConsentCodes {
    /** The state with code [c]; UNINITIALIZED for any other. */
    @JvmStatic
    fun fromCode(c: Char): ConsentState = ConsentState.entries.firstOrNull { it.code == c } ?: ConsentState.UNINITIALIZED
}
