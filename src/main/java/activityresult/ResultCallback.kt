package activityresult

interface ResultCallback<T> {
    fun onPermissionsResult(o: T)
}
