/*
 * Concatenates strings with no separator; "a" and "b" give "ab".
 */
package text

object TextJoin {
    /** The parts joined with nothing between. */
    @JvmStatic
    fun join(vararg parts: String): String = parts.joinToString("")
}
