package registry

import app.bridge.Messenger
import channel.JsonDataCodec

/** A message channel; it only keeps what it is given. */
class SharedRegistry(
    @JvmField val messenger: Messenger,
    @JvmField val name: String,
    @JvmField val codec: JsonDataCodec,
    @JvmField val taskQueue: Any?
)
