/*
 * Robolectric tests of DispatchHolder's channel jobs: localization, text processing, the platform
 * messenger channels and the mouse cursor. Calls go straight to the holder through answer, or
 * through a fake Messenger that keeps each channel's registered handler. The recorded reply text
 * is then compared.
 */
package app.bridge

import android.view.PointerIcon
import channel.MethodCallInfo
import channel.MethodChannelHandle
import hostview.HostView
import localization.LocalizationChannel
import messaging.ReplyHandler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import owners.ChannelOwner
import platform.PlatformAdapter
import plugins.ChannelState
import registry.SharedRegistry
import textprocessing.ProcessTextHandler
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets

/** Records the one answer a call gets. */
class Answer : ReplyHandler {
    /**
     * Null until an answer arrives; an error keeps only its code, so "error error" means an error
     * with code "error".
     */
    var text: String? = null

    override fun success(result: Any?) {
        text = "success $result"
    }

    override fun error(code: String, message: String?, details: Any?) {
        text = "error $code"
    }

    override fun notImplemented() {
        text = "notImplemented"
    }
}

/**
 * Null from this helper means the call was left unanswered, not that it succeeded with null.
 */
fun answer(holder: DispatchHolder, method: String, arguments: Any?): String? =
    Answer().also { holder.onMethodCall(MethodCallInfo(method, arguments), it) }.text

@RunWith(RobolectricTestRunner::class)
class ChannelJobsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun localizationAnswersStringResources() {
        val channel = LocalizationChannel()
        val holder = DispatchHolder(channel, 4)
        val method = "Localization.getStringResource"
        // Before a provider is set, the call is left unanswered.
        assertNull(answer(holder, method, JSONObject("""{"key": "app_name"}""")))
        channel.provider = PlatformAdapter(context)
        assertEquals("success Security", answer(holder, method, JSONObject("""{"key": "app_name"}""")))
        // Asking for "fr_CA" still resolves app_name to the same text.
        assertEquals("success Security", answer(holder, method, JSONObject("""{"key": "app_name", "locale": "fr_CA"}""")))
        // An unknown key succeeds with null rather than failing.
        assertEquals("success null", answer(holder, method, JSONObject("""{"key": "unknown"}""")))
        // Arguments without "key" end in an error with code "error".
        assertEquals("error error", answer(holder, method, JSONObject()))
        // Methods other than getStringResource are answered as not implemented.
        assertEquals("notImplemented", answer(holder, "Localization.other", JSONObject()))
    }

    @Test
    fun processTextReachesItsHandler() {
        val state = ChannelState()
        val holder = DispatchHolder(state, 0)
        // Without a processTextHandler the query is left unanswered.
        assertNull(answer(holder, "ProcessText.queryTextActions", null))
        val calls = ArrayList<String>()
        state.processTextHandler = object : ProcessTextHandler {
            override fun processTextAction(actionId: String, text: String, readOnly: Boolean, result: ReplyHandler) {
                // The "broken" action throws, to check that an exception from the handler becomes
                // an error reply.
                check(actionId != "broken") { "broken" }
                calls += "$actionId $text $readOnly"
                result.success("done")
            }

            override fun queryTextActions() = mapOf("id" to "Label")
        }
        val action = "ProcessText.processTextAction"
        // The action map comes back as the success result, printed as {id=Label}.
        assertEquals("success {id=Label}", answer(holder, "ProcessText.queryTextActions", null))
        // List arguments are taken by position as action id, text and read-only flag.
        assertEquals("success done", answer(holder, action, arrayListOf("id", "text", true)))
        assertEquals(listOf("id text true"), calls)
        assertEquals("error error", answer(holder, action, arrayListOf("broken", "text", false)))
        assertEquals("notImplemented", answer(holder, "ProcessText.other", null))
        // A holder around a plain ChannelOwner with kind 3 leaves the call unanswered.
        assertNull(answer(DispatchHolder(object : ChannelOwner {}, 3), action, null))
    }

    @Test
    fun platformChannelsAnswerThroughTheMessenger() {
        // Handlers by channel name; a null value means the channel was unregistered.
        val handlers = HashMap<String, ((ByteBuffer?, (ByteBuffer?) -> Unit) -> Unit)?>()
        val messenger = object : Messenger {
            override fun setMessageHandler(
                channel: String,
                handler: ((message: ByteBuffer?, reply: (ByteBuffer?) -> Unit) -> Unit)?
            ) {
                handlers[channel] = handler
            }
        }
        fun send(channel: String): String? {
            // "none" tells a missing reply apart from a null reply, which means not implemented.
            var reply: String? = "none"
            // Every channel is sent the same pushRoute call, with route "/".
            val call = StandardCharsets.UTF_8.encode("""{"method": "pushRoute", "args": {"route": "/"}}""")
            handlers.getValue(channel)!!(call) { reply = it?.let { StandardCharsets.UTF_8.decode(it).toString() } }
            return reply
        }
        DispatchHolder(messenger, 7)
        // Kind 7 registered a scribe handler, which answers not implemented.
        assertNull(send("flutter/scribe"))
        // Kind 8 gives a SharedRegistry named "flutter/system".
        assertEquals("flutter/system", (DispatchHolder(messenger, 8).target as SharedRegistry).name)
        val navigation = DispatchHolder(messenger, 0)
        // Kind 0 answers navigation with success(null), which is encoded as the JSON array
        // "[null]".
        assertEquals("[null]", send("flutter/navigation"))
        (navigation.target as MethodChannelHandle).setHandler(null)
        // After setHandler(null), the messenger holds null for the channel.
        assertNull(handlers["flutter/navigation"])
    }

    @Test
    fun mouseCursorSetsTheSystemIcon() {
        val view = HostView(context)
        val holder = DispatchHolder(ChannelState().also { it.delegate = view }, 0)
        // "text" maps to TYPE_TEXT, read back from the view's pointer icon.
        holder.setPointerIconType("text")
        assertEquals(PointerIcon.getSystemIcon(context, PointerIcon.TYPE_TEXT), view.pointerIcon)
        holder.setPointerIconType("resizeDownLeft")
        // "resizeDownLeft" maps to TYPE_TOP_RIGHT_DIAGONAL_DOUBLE_ARROW.
        assertEquals(PointerIcon.getSystemIcon(context, PointerIcon.TYPE_TOP_RIGHT_DIAGONAL_DOUBLE_ARROW), view.pointerIcon)
        // A name missing from the table falls back to the arrow icon.
        holder.setPointerIconType("unknown")
        assertEquals(PointerIcon.getSystemIcon(context, PointerIcon.TYPE_ARROW), view.pointerIcon)
    }
}
