/*
 * Supplies optional session settings and a suspending refresh of them.
 */
package sessions

import timing.TimeSpan

/** Session settings; null means "not configured". */
interface SettingsSource {
    fun getSessionsEnabled(): Boolean?

    fun getSamplingRate(): Double?

    fun getRestartTimeout(): TimeSpan?

    suspend fun updateSettings()
}
