// Stand-in for the sign-in service's FirebaseAuth, which is not rebuilt here: it keeps one instance per
// app, its tenant and its current user, and signs nobody in.
package com.google.firebase.auth

import account.AuthUser
import firebaseapp.AppInstance

class FirebaseAuth private constructor() {
    /** The current user; null until a caller sets one. */
    @JvmField
    var f: AuthUser? = null

    @JvmField
    var tenantId: String? = null

    /** Sets the tenant. */
    fun f(tenantId: String) {
        this.tenantId = tenantId
    }

    companion object {
        private val instances = HashMap<AppInstance, FirebaseAuth>()

        @JvmStatic
        fun getInstance(app: AppInstance): FirebaseAuth = synchronized(instances) {
            instances.getOrPut(app) { FirebaseAuth() }
        }
    }
}
