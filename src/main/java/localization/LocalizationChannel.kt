/*
 * Holds the string provider that localization calls are answered through.
 */
package localization

import platform.PlatformAdapter

class LocalizationChannel {
    /** Answers string lookups; while null, calls get no reply. */
    @JvmField
    var provider: PlatformAdapter? = null
}
