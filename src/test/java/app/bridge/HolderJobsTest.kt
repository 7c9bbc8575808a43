/*
 * Robolectric tests of further DispatchHolder jobs: reading an app identifier, guarding stream
 * collection, mapping TOTP enrollment responses, picking a measurement log channel, forwarding
 * upload failures and error events, building overlays, storing pending events on the worker
 * thread, reading gzip header bytes, joining tags, reading the current user and decoding consent
 * codes. Each test hands the holder a small fake and checks what the fake receives or what the
 * holder returns.
 */
package app.bridge

import android.os.Bundle
import authconfig.AuthTarget
import com.google.android.gms.internal.firebase_auth_api.zzahs
import com.google.android.gms.internal.firebase_auth_api.zzahy
import com.google.android.gms.internal.measurement.zzs
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import account.AuthUser
import firebaseapp.AppInstance
import firebaseapp.AppOptions
import inject.ValueProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import measurement.ConsentState
import measurement.EventLogger
import measurement.LogChannel
import measurement.MeasurementConfig
import measurement.MeasurementFlags
import measurement.MeasurementLog
import measurement.MeasurementRuntime
import measurement.PendingEventStore
import measurement.ScionService
import measurement.UploadClient
import measurement.WorkerScheduler
import mfa.TotpEnrollmentSecret
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stream.StreamCollector
import transport.GzipBuffer
import java.io.IOException
import java.util.zip.CRC32

@RunWith(RobolectricTestRunner::class)
class HolderJobsTest {
    @Test
    fun appOptionsIdentifier() {
        val provider = object : ValueProvider<AppOptions> {
            override fun get() = AppOptions("1:app:android")
        }
        // get returns the identifier string of the provided AppOptions, not the options object.
        assertEquals("1:app:android", DispatchHolder(provider, 0).get())
    }

    @Test
    fun streamPassesValuesFromTheCollectingContextOnly() = runBlocking {
        val values = ArrayList<Any?>()
        val collector = object : StreamCollector<Any?> {
            override suspend fun emit(value: Any?) {
                values += value
            }
        }
        // Both values are emitted in the collecting coroutine, so both pass through.
        val block: suspend StreamCollector<Any?>.() -> Unit = { emit(1); emit(2) }
        DispatchHolder(block, 0).collect(collector)
        assertEquals(listOf(1, 2), values)
        // Emitting under Dispatchers.Default changes the coroutine context, so the emit throws
        // IllegalStateException and collect fails with it.
        val elsewhere: suspend StreamCollector<Any?>.() -> Unit = { withContext(Dispatchers.Default) { emit(3) } }
        assertThrows(IllegalStateException::class.java) { runBlocking { DispatchHolder(elsewhere, 0).collect(collector) } }
        var kept: StreamCollector<Any?>? = null
        // The block keeps its collector and then fails, to test emitting after the collection
        // ended.
        val failing: suspend StreamCollector<Any?>.() -> Unit = { kept = this; throw IOException() }
        // The block's IOException comes out of collect unchanged.
        assertTrue(runCatching { DispatchHolder(failing, 0).collect(collector) }.exceptionOrNull() is IOException)
        // Emitting later through the kept collector throws IllegalStateException: the collection
        // has ended, even though it failed.
        assertTrue(runCatching { kept!!.emit(4) }.exceptionOrNull() is IllegalStateException)
        // Neither rejected value reached the real collector.
        assertEquals(listOf(1, 2), values)
    }

    @Test
    fun totpEnrollmentBecomesASecret() {
        val auth = FirebaseAuth.getInstance(AppInstance("totp"))
        val holder = DispatchHolder(auth, 0)
        // then copies the zzahy fields in order into the secret: status message, verification id,
        // code length, code interval, deadline and session info.
        val task = holder.then(Tasks.forResult(zzahy("ok", "verification", 6, 30, 99L, "session")))
        val secret = (task as com.google.android.gms.tasks.Task<*>).result as TotpEnrollmentSecret
        assertEquals(listOf("ok", "verification", 6, 30, 99L, "session"), with(secret) {
            listOf(statusMessage, verificationId, codeLength, codeInterval, deadline, sessionInfo)
        })
        // The secret also keeps the FirebaseAuth the holder was built with.
        assertSame(auth, secret.auth)
        val failure = IOException()
        // A failed task passes on the same exception instance.
        assertSame(failure, (holder.then(Tasks.forException(failure)) as com.google.android.gms.tasks.Task<*>).exception)
        // A zzahs response, or a zzahy missing its status message, verification id or session
        // info, makes then throw IllegalArgumentException directly rather than returning a failed
        // task.
        for (response in listOf(zzahs(), zzahy("", "v", 6, 30, 1L, "s"), zzahy("ok", "", 6, 30, 1L, "s"),
            zzahy("ok", "v", 6, 30, 1L, ""))) {
            assertThrows(IllegalArgumentException::class.java) { holder.then(Tasks.forResult(response)) }
        }
    }

    @Test
    fun measurementLogPicksTheChannel() {
        val lines = ArrayList<String>()
        // Each channel records its name, the message and the arguments, so the test can see which
        // channel each call chose.
        val log = object : MeasurementLog {
            fun channel(name: String) = object : LogChannel {
                override fun log(message: String?, vararg args: Any?) {
                    lines += "$name $message ${args.toList()}"
                }
            }
            override val debug = channel("debug")
            override val verbose = channel("verbose")
            override val info = channel("info")
            override val error = channel("error")
            override val plainError = channel("plainError")
            override val flaggedError = channel("flaggedError")
            override val warning = channel("warning")
            override val plainWarning = channel("plainWarning")
            override val flaggedWarning = channel("flaggedWarning")
        }
        val holder = DispatchHolder(object : ScionService {
            override fun getLog() = log
        }, 0)
        // DEBUG goes to debug, and the list's items are passed on as the arguments.
        holder.zza(zzs.DEBUG, "m", listOf(1), false, false)
        // For ERROR and WARN a true first flag picks the flagged channel whatever the second flag.
        // With the first flag false, a false second flag picks the plain channel and a true one
        // picks the base channel.
        holder.zza(zzs.ERROR, "m", listOf(1, 2), true, true)
        holder.zza(zzs.ERROR, "m", listOf(1, 2, 3), false, false)
        holder.zza(zzs.ERROR, "m", listOf(1, 2, 3, 4), false, true)
        holder.zza(zzs.WARN, "m", listOf(), true, false)
        holder.zza(zzs.WARN, "m", listOf(), false, false)
        holder.zza(zzs.WARN, "m", listOf(), false, true)
        // VERBOSE and INFO have one channel each.
        holder.zza(zzs.VERBOSE, "m", listOf(), false, false)
        holder.zza(zzs.INFO, "m", listOf(), false, false)
        assertEquals(listOf("debug m [1]", "flaggedError m [1, 2]", "plainError m [1, 2, 3]", "error m []",
            "flaggedWarning m []", "plainWarning m []", "warning m []", "verbose m []", "info m []"), lines)
    }

    @Test
    fun uploadFailureAndErrorEventsArePassedOn() {
        val calls = ArrayList<List<Any?>>()
        val error = IOException()
        val body = ByteArray(1)
        val headers = mutableMapOf<Any?, Any?>("h" to "v")
        // onRequestFailed hands every argument on unchanged to onUploadResult.
        DispatchHolder(object : UploadClient {
            override fun onUploadResult(requestName: String?, status: Int, error: IOException?, body: ByteArray?,
                headers: MutableMap<Any?, Any?>?) {
                calls += listOf(requestName, status, error, body, headers)
            }
        }, 0).onRequestFailed("upload", 500, error, body, headers)
        assertEquals(listOf(listOf("upload", 500, error, body, headers)), calls)

        val params = Bundle()
        // Taken before logging, so the logged timestamp can be checked to be no earlier.
        val before = System.currentTimeMillis()
        val logger = DispatchHolder(object : EventLogger {
            override fun logEvent(origin: String, name: String, params: Bundle?, interceptable: Boolean,
                immediate: Boolean, timestamp: Long) {
                assertTrue(timestamp >= before)
                calls += listOf(origin, name, params, interceptable, immediate)
            }
        }, 0)
        // Logged with origin "auto", event name "_err", the same params and both flags true; the
        // name passed here is not the logged event name.
        logger.logErrorEvent("", "name", params)
        // Index 1, because the upload call above filled calls[0].
        assertEquals(listOf("auto", "_err", params, true, true), calls[1])
        // With origin "app" the holder throws IllegalStateException instead of logging.
        assertThrows(IllegalStateException::class.java) { logger.logErrorEvent("app", "name", params) }
    }

    @Test
    fun overlaysAreBuiltInTheirSection() {
        val calls = ArrayList<String>()
        // run opens a section named "build overlays" and builds the overlays inside it; the fake
        // runs the task at once, so the name is recorded before "built".
        DispatchHolder(object : OverlayHost {
            override fun runSection(name: String, task: Runnable) {
                calls += name
                task.run()
            }

            override fun buildOverlays() {
                calls += "built"
            }
        }, 0).run()
        assertEquals(listOf("build overlays", "built"), calls)
    }

    @Test
    fun pendingEventIsStoredOnTheWorkerThread() {
        val bundle = Bundle().apply { putString("a", "1") }
        // The worker defaults to the test thread and the pending event timeout to 60_000 ms.
        fun runtime(restricted: Boolean, timeout: Long = 60_000L, worker: Thread = Thread.currentThread()) =
            MeasurementRuntime(WorkerScheduler(worker), PendingEventStore(),
                MeasurementConfig(mapOf(MeasurementFlags.pendingEventTimeout.name to timeout)), restricted)
        val stored = runtime(false)
        val holder = DispatchHolder(stored, 0)
        // An empty bundle stores nothing.
        holder.setPointerIconType("", Bundle())
        assertFalse(holder.hasStoredSession())
        // The one-entry bundle {a=1} is stored as the URI "auto?a=1", with a time recent enough
        // not to count as expired.
        holder.setPointerIconType("", bundle)
        assertEquals("auto?a=1", stored.store.pendingEventUri.get())
        assertTrue(holder.hasStoredSession())
        assertFalse(holder.isSessionExpired())
        // Moving the stored time back by 60_001 ms puts it 1 ms past the 60_000 ms timeout, so it
        // is expired.
        stored.store.pendingEventTime.addAndGet(-60_001L)
        assertTrue(holder.isSessionExpired())
        val restricted = DispatchHolder(runtime(true), 0)
        // A restricted runtime stores nothing, so it has neither a stored session nor an expired
        // one.
        restricted.setPointerIconType("s", bundle)
        assertFalse(restricted.hasStoredSession() || restricted.isSessionExpired())
        assertThrows(IllegalStateException::class.java) {
            // A worker other than the calling thread, here one never started, makes the store call
            // throw IllegalStateException.
            DispatchHolder(runtime(false, worker = Thread()), 0).setPointerIconType("s", bundle)
        }
    }

    @Test
    fun gzipHeaderReadsBufferedInputThenCompressedData() {
        val buffer = GzipBuffer()
        // With inputEnd at 1 only 0x1f is buffered at first; the queue holds 0x8b, 2, 3, 4.
        buffer.inputBytes = byteArrayOf(0x1f, 0, 1)
        buffer.inputEnd = 1
        buffer.compressedData.add(byteArrayOf(0x8b.toByte(), 2, 3, 4))
        val reader = DispatchHolder(buffer, 0)
        // 1 buffered byte plus 4 queued bytes gives 5.
        assertEquals(5, reader.available())
        // Read low byte first: the buffered 0x1f, then 0x8b from the queue, make 0x8b1f.
        assertEquals(0x8b1f, reader.readUnsignedShort())
        // Widening the range makes 0 and 1 readable after the 0x1f already taken.
        buffer.inputEnd = 3
        // Skipping 3 takes 0 and 1 from the buffer and 2 from the queue.
        DispatchHolder.skipBytes(reader, 3)
        assertEquals(3, reader.readUnsignedByte())
        val crc = CRC32()
        // The CRC covers every byte taken, skipped ones included, in read order.
        crc.update(byteArrayOf(0x1f, 0x8b.toByte(), 0, 1, 2, 3))
        assertEquals(crc.value, buffer.crc.value)
        // Six bytes were consumed, and only the 4 is left in the queue.
        assertEquals(listOf(6, 1), listOf(buffer.bytesConsumed, reader.available()))
        // Skipping 2 with 1 left throws; the next read still gets that byte, so the failed skip
        // took nothing.
        assertThrows(IllegalStateException::class.java) { DispatchHolder.skipBytes(reader, 2) }
        reader.readUnsignedByte()
        // The queue is empty now, so a further read throws.
        assertThrows(IllegalStateException::class.java) { reader.readUnsignedByte() }
    }

    @Test
    fun joinTagged() {
        // "a" and "b" are interleaved with "T" and "*" and joined by "|".
        assertEquals("a|T|b|*", DispatchHolder.joinTagged("a", "b"))
    }

    @Test
    fun currentUserIsReadAfterSettingTheTenant() {
        val user = object : AuthUser {}
        val auth = FirebaseAuth.getInstance(AppInstance("users"))
        // The user is set directly on the auth instance of the registered app "users".
        auth.currentUser = user
        // The tenant is set on that auth instance, and its current user is returned.
        assertSame(user, DispatchHolder.currentUserFor(AuthTarget("users", "tenant")))
        assertSame(user, DispatchHolder.currentUserFor(AuthTarget("users", null)))
        // The second call's null tenant left the earlier tenant in place.
        assertEquals("tenant", auth.tenantId)
        // An app name never registered throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { DispatchHolder.currentUserFor(AuthTarget("never", null)) }
    }

    @Test
    fun consentCodeIsDecodedFromOneCharacter() {
        // "1" decodes to GRANTED, held as the holder's target.
        assertEquals(ConsentState.GRANTED, DispatchHolder.forConsentCode("1").target)
        // Null, empty, two-character and unknown codes all fall back to UNINITIALIZED; only a
        // single known character decodes.
        for (code in listOf(null, "", "10", "x")) {
            assertEquals(ConsentState.UNINITIALIZED, DispatchHolder.forConsentCode(code).target)
        }
    }
}
