package mfa

import com.google.firebase.auth.FirebaseAuth

/** What starting a TOTP enrollment gives back. */
class TotpEnrollmentSecret(
    @JvmField val statusMessage: String,
    @JvmField val verificationId: String,
    @JvmField val codeLength: Int,
    @JvmField val codeInterval: Int,
    @JvmField val deadline: Long,
    @JvmField val sessionInfo: String,
    @JvmField val auth: FirebaseAuth?
)
