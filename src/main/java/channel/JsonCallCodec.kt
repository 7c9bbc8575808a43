/*
 * Converts method calls and replies to and from UTF-8 JSON for MethodChannelHandle. decode reads
 * the method name and optional arguments from an incoming buffer. Both reply encoders put their
 * values, in order, into one JSON array. A success therefore has one element and an error has
 * three.
 */
package channel

import org.json.JSONArray
import org.json.JSONObject
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets

/** Method calls as UTF-8 JSON {"method": m, "args": a}; replies as [result] or [code, message, details]. */
class JsonCallCodec private constructor() {
    /**
     * A message without a "method" string throws JSONException here, before any handler runs; an
     * explicit JSON null for "args" becomes Kotlin null.
     */
    fun decode(message: ByteBuffer?): MethodCallInfo {
        val json = JSONObject(StandardCharsets.UTF_8.decode(message).toString())
        val arguments = json.opt("args")
        return MethodCallInfo(json.getString("method"), if (arguments == JSONObject.NULL) null else arguments)
    }

    fun encodeSuccess(result: Any?): ByteBuffer = encode(result)

    fun encodeError(code: String, message: String?, details: Any?): ByteBuffer = encode(code, message, details)

    private fun encode(vararg values: Any?): ByteBuffer {
        val array = JSONArray()
        for (value in values) {
            // wrap turns null into JSONObject.NULL, so encodeSuccess(null) produces the bytes of
            // "[null]".
            array.put(JSONObject.wrap(value))
        }
        return ByteBuffer.wrap(array.toString().toByteArray(StandardCharsets.UTF_8))
    }

    companion object {
        @JvmField
        val INSTANCE = JsonCallCodec()
    }
}

/** The JSON codec of plain messages. */
class JsonDataCodec private constructor() {
    companion object {
        @JvmField
        val INSTANCE = JsonDataCodec()
    }
}
