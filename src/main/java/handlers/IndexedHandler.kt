/*
 * Answers every method call with success(null), whatever its kind or arguments; the result must be
 * a ReplyHandler or the cast throws.
 */
package handlers

import channel.CallHandler
import channel.CallResult
import channel.MethodCallInfo
import messaging.ReplyHandler

/** Kind 4 is the "flutter/navigation" handler: every call succeeds with null. */
class IndexedHandler(@JvmField val kind: Int) : CallHandler {
    override fun onMethodCall(call: MethodCallInfo, result: CallResult) {
        (result as ReplyHandler).success(null)
    }
}
