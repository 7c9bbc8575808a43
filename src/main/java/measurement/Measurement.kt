/*
 * Callback shapes for measurement code: logging error events, reporting failed network requests
 * and upload results, and logging events with an origin, two flags and a timestamp.
 * NetworkCallback and UploadClient take identical arguments, so one can be forwarded to the other
 * unchanged.
 */
package measurement

import android.os.Bundle
import java.io.IOException

interface EventInterceptor {
    fun logErrorEvent(origin: String?, name: String?, params: Bundle?)
}

interface NetworkCallback {
    fun onRequestFailed(
        requestName: String?,
        status: Int,
        error: IOException?,
        body: ByteArray?,
        headers: MutableMap<Any?, Any?>?
    )
}

interface EventLogger {
    fun logEvent(origin: String, name: String, params: Bundle?, interceptable: Boolean, immediate: Boolean, timestamp: Long)
}

interface UploadClient {
    fun onUploadResult(
        requestName: String?,
        status: Int,
        error: IOException?,
        body: ByteArray?,
        headers: MutableMap<Any?, Any?>?
    )
}
