/*
 * Connects method call handlers to a Messenger channel. setHandler registers a message handler
 * with the messenger. That handler decodes each incoming message with the codec and passes the
 * call to the CallHandler. It then turns the handler's success, error or notImplemented into reply
 * bytes. Each message gets its own ReplyHandler, bound to that message's reply function.
 */
package channel

import app.bridge.Messenger
import messaging.ReplyHandler

interface CallHandler {
    fun onMethodCall(call: MethodCallInfo, result: CallResult)
}

/** What a [CallHandler] answers through. */
interface CallResult

class MethodCallInfo(@JvmField val method: String, @JvmField val arguments: Any?)

/** Method calls on the channel [name] of [messenger], decoded and answered with [codec]. */
class MethodChannelHandle(
    private val messenger: Messenger,
    private val name: String,
    private val codec: JsonCallCodec,
    @Suppress("UNUSED_PARAMETER") taskQueue: Any?
) {
    /** A null handler unregisters. */
    fun setHandler(handler: CallHandler?) {
        if (handler == null) {
            messenger.setMessageHandler(name, null)
            return
        }
        messenger.setMessageHandler(name) { message, reply ->
            handler.onMethodCall(codec.decode(message), object : ReplyHandler {
                override fun success(result: Any?) = reply(codec.encodeSuccess(result))

                override fun error(code: String, message: String?, details: Any?) =
                    reply(codec.encodeError(code, message, details))

                // Not implemented is sent as a null reply rather than as encoded bytes, so the
                // other side reads a missing result, not an error.
                override fun notImplemented() = reply(null)
            })
        }
    }
}
