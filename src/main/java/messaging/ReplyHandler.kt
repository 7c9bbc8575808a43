/*
 * The three ways a method call is answered: success, error, not implemented.
 */
package messaging

import channel.CallResult

interface ReplyHandler : CallResult {
    fun success(result: Any?)

    fun error(code: String, message: String?, details: Any?)

    fun notImplemented()
}
