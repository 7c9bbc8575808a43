// Stand-in for the auth API's responses: zzahs is any response, zzahy the start-TOTP-enrollment one.
package com.google.android.gms.internal.firebase_auth_api

open class zzahs

class zzahy(
    private val statusMessage: String,
    private val verificationId: String,
    private val codeLength: Int,
    private val codeInterval: Int,
    private val deadline: Long,
    private val sessionInfo: String
) : zzahs() {
    fun zzf(): String = statusMessage

    fun zze(): String = verificationId

    fun zzc(): Int = codeLength

    fun zzb(): Int = codeInterval

    fun zzd(): Long = deadline

    fun zza(): String = sessionInfo
}
