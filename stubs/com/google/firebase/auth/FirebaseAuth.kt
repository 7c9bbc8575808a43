// Stand-in for the sign-in service's FirebaseAuth, which is not rebuilt here: it keeps one instance per
// app, its tenant and its current user, and signs nobody in.
package com.google.firebase.auth

import account.AuthUser
import firebaseapp.AppInstance

class FirebaseAuth private constructor() {
    /** The current user; null until a caller sets one. */
    var currentUser: AuthUser? = null

    var tenantId: String? = null

    companion object {
        private val instances = HashMap<AppInstance, FirebaseAuth>()

        @JvmStatic
        fun getInstance(app: AppInstance): FirebaseAuth = synchronized(instances) {
            instances.getOrPut(app) { FirebaseAuth() }
        }
    }
}
