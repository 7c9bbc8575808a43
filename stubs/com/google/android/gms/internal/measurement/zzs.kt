// Stand-in for the measurement library's log levels (zzs) and its log sink (zzv).
package com.google.android.gms.internal.measurement

enum class zzs { DEBUG, ERROR, INFO, VERBOSE, WARN }

interface zzv {
    fun zza(level: zzs, message: String?, args: List<Any?>, serviceFlag: Boolean, monitorFlag: Boolean)
}
