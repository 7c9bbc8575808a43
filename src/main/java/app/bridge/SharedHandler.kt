/*
 * Answers every method call as not implemented, whatever its kind; the result must be a
 * ReplyHandler or the cast throws ClassCastException.
 */
package app.bridge

import channel.CallHandler
import channel.CallResult
import channel.MethodCallInfo
import messaging.ReplyHandler

/**
 * Kind 10 answers "flutter/scribe" for a holder that keeps no scribe handler, so every call is not
 * implemented. Kind 18 only holds a View.
 */
open class SharedHandler(@JvmField var target: Any?, @JvmField val kind: Int) : CallHandler {
    override fun onMethodCall(call: MethodCallInfo, result: CallResult) {
        (result as ReplyHandler).notImplemented()
    }
}
