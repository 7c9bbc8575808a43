/*
 * Names the app whose auth instance is used, plus an optional tenant.
 */
package authconfig

class AuthTarget(@JvmField val appName: String, @JvmField val tenantId: String?)
