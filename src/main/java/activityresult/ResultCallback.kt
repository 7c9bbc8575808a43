/*
 * Receives one result of type T through onPermissionsResult.
 */
package activityresult

interface ResultCallback<T> {
    fun onPermissionsResult(result: T)
}
