/*
 * A unit of work run by one parameterless call.
 */
package runner

interface Step {
    fun run()
}
