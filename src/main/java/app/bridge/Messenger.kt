/*
 * Registers a handler per channel name; each handler receives raw message bytes and a function for
 * sending its reply.
 */
package app.bridge

import java.nio.ByteBuffer

/**
 * The other side of the platform channels. The handler gets each message sent on its channel and a
 * way to send back one reply, where null means "not implemented"; a null handler unregisters.
 */
interface Messenger {
    fun setMessageHandler(channel: String, handler: ((message: ByteBuffer?, reply: (ByteBuffer?) -> Unit) -> Unit)?)
}
