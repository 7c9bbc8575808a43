/*
 * Packs many small adapters into one class: the integer kind fixed at construction picks the
 * branch taken in constructors and in onMethodCall, and target holds the object being adapted.
 * Constructors fill target with an atomic counter, a default value, channel objects over a
 * messenger, a content-info builder, the app meta-data bundle, app-id shared preferences, a
 * content-provider client or an insets controller. Each interface method casts target to the one
 * type it needs, so calling a method whose cast does not fit the stored target throws
 * ClassCastException. The GzipBuffer readers share that buffer's window, CRC and consumed count.
 * Companion helpers skip buffered bytes, tag strings, look up the current auth user and wrap
 * consent state.
 */
package app.bridge

import account.AuthUser
import activityresult.ResultCallback
import android.app.Activity
import android.content.ClipData
import android.content.ContentProviderClient
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.RemoteException
import android.text.TextUtils
import android.util.Log
import android.view.ContentInfo
import android.view.PointerIcon
import android.view.View
import android.view.WindowInsetsController
import androidx.fragment.app.FragmentManager
import authconfig.AuthTarget
import channel.CallHandler
import channel.CallResult
import channel.JsonCallCodec
import channel.JsonDataCodec
import channel.MethodCallInfo
import channel.MethodChannelHandle
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.internal.firebase_auth_api.zzahs
import com.google.android.gms.internal.firebase_auth_api.zzahy
import com.google.android.gms.internal.measurement.zzs
import com.google.android.gms.internal.measurement.zzv
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import compat.ContentInfoHelper
import contextcompat.ContextHelper
import cursor.CursorTable
import firebaseapp.AppInstance
import firebaseapp.AppOptions
import handlers.IndexedHandler
import hostview.HostView
import inject.ValueProvider
import layoutinfo.WindowLayoutState
import localization.LocalizationChannel
import measurement.ConsentCodes
import measurement.ConsentState
import measurement.EventInterceptor
import measurement.EventLogger
import measurement.LogChannel
import measurement.MeasurementFlags
import measurement.MeasurementRuntime
import measurement.NetworkCallback
import measurement.ScionComponent
import measurement.ScionService
import measurement.UploadClient
import messaging.ReplyHandler
import mfa.TotpEnrollmentSecret
import owners.ChannelOwner
import platform.PlatformAdapter
import plugins.ChannelState
import registry.SharedRegistry
import runner.Step
import sessions.SettingsSource
import stream.StreamCollector
import stream.ValueStream
import streaminternal.SafeStreamCollector
import tasks.BoundTask
import text.TextJoin
import timing.TimeSpan
import timing.TimeSpanUnit
import timeutil.TimeSpans
import transport.DefaultValue
import transport.GzipBuffer
import viewcompat.ContentBuilder
import viewcompat.ContentPayload
import viewcompat.InsetsControllerImpl
import windowlayout.LayoutCallbackRegistry
import windowlayout.LayoutListener
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlin.math.min
import org.json.JSONException
import org.json.JSONObject

/**
 * Shared holder whose behaviour depends on [kind]; [target] holds the object it works on.
 */
class DispatchHolder : ProviderQuery, ValueProvider<Any?>, CallHandler, ValueStream<Any?>, SettingsSource,
    Continuation<Any?, Any?>, ContentBuilder, LayoutListener, ResultCallback<Any?>, zzv, NetworkCallback,
    EventInterceptor, Step {

    /**
     * Fixed once set and read later by onMethodCall, so the same class reacts differently per
     * instance.
     */
    @JvmField
    val kind: Int

    /**
     * Mutable and public; the marker constructor leaves it null, and the kind 7 messenger branch
     * never assigns it.
     */
    @JvmField
    var target: Any? = null

    /**
     * Kind 28 starts with a fresh AtomicLong at zero; every other kind gets DefaultValue.DEFAULT.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            28 -> target = AtomicLong()
            else -> target = DefaultValue.DEFAULT
        }
    }

    /**
     * Differs from the single-argument constructor only in skipping the target assignment; the
     * flag value is ignored.
     */
    constructor(kind: Int, @Suppress("UNUSED_PARAMETER") marker: Boolean) {
        this.kind = kind
    }

    /**
     * Kind 7 and the default branch attach a handler to a method channel on the messenger; kind 8
     * only stores a registry for "flutter/system" and attaches nothing.
     */
    constructor(messenger: Messenger, kind: Int) {
        this.kind = kind
        when (kind) {
            7 -> {
                val handler = SharedHandler(this, 10)
                // The channel is not kept, so only the handler registration on the messenger holds
                // it.
                MethodChannelHandle(messenger, "flutter/scribe", JsonCallCodec.INSTANCE, null).setHandler(handler)
            }
            8 -> target = SharedRegistry(messenger, "flutter/system", JsonDataCodec.INSTANCE, null)
            else -> {
                val handler = IndexedHandler(4)
                val methodChannel = MethodChannelHandle(messenger, "flutter/navigation", JsonCallCodec.INSTANCE, null)
                // Stored before the handler is attached, so target already refers to the
                // navigation channel once calls can arrive.
                target = methodChannel
                methodChannel.setHandler(handler)
            }
        }
    }

    /**
     * Kind 15 builder, filled in by setExtras, setLinkUri and setFlags and turned into a payload
     * by buildContent.
     */
    constructor(clipData: ClipData, source: Int) {
        kind = 15
        target = ContentInfoHelper.createBuilder(clipData, source)
    }

    constructor(context: Context, kind: Int) {
        this.kind = kind
        when (kind) {
            20 -> {
                // A missing package here surfaces as PackageManager.NameNotFoundException from the
                // constructor, since nothing catches it.
                val metaData = context.packageManager
                    .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
                // With no meta-data entries, Bundle.EMPTY still lets the getters run containsKey
                // and return null.
                target = metaData ?: Bundle.EMPTY
            }
            else -> {
                // Every kind except 20 takes this branch and keeps the preferences as target for
                // clearPreferences.
                val preferences = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
                target = preferences
                val noBackupFilesDir = ContextHelper.getNoBackupFilesDir(context)
                // The no-backup directory is excluded from backups, so after a restore the
                // preferences come back while this file does not.
                val dbFile = File(noBackupFilesDir, "com.google.android.gms.appid-no-backup")
                // An existing file means the restore check was already done on an earlier run.
                if (!dbFile.exists()) {
                    try {
                        // A newly created marker file next to existing preferences means the app data was restored.
                        if (dbFile.createNewFile()) {
                            // Locks the same monitor as the synchronized clearPreferences, so the
                            // emptiness check does not interleave with a clear.
                            val empty = synchronized(this) { preferences.all.isEmpty() }
                            if (!empty) {
                                Log.i("FirebaseMessaging", "App restored, clearing state")
                                clearPreferences()
                            }
                        }
                    } catch (e: IOException) {
                        // A failed file creation is only logged, at debug level and only when that
                        // level is enabled; the preferences are left untouched.
                        if (Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
                            Log.d("FirebaseMessaging", "Error creating file in no backup dir: " + e.message)
                        }
                    }
                }
            }
        }
    }

    constructor(context: Context, uri: Uri) {
        kind = 12
        // The client is null when no provider answers for the URI; queryProvider then returns null
        // and close does nothing.
        target = context.contentResolver.acquireUnstableContentProviderClient(uri)
    }

    constructor(view: View) {
        kind = 16
        val controller: SharedHandler
        // From API 30 the controller is an InsetsControllerImpl given the view; older versions use
        // a SharedHandler built from the view.
        if (Build.VERSION.SDK_INT >= 30) {
            val impl = InsetsControllerImpl(view, 18)
            controller = impl
            impl.view = view
        } else {
            controller = SharedHandler(view, 18)
        }
        target = controller
    }

    /**
     * Also kind 16, but wraps a controller the caller already has, so no view is recorded.
     */
    constructor(insetsController: WindowInsetsController) {
        kind = 16
        val impl = InsetsControllerImpl(null, 18)
        impl.insetsController = insetsController
        target = impl
    }

    constructor(target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    /**
     * Target must be a suspend lambda with a collector receiver; it runs against a collector
     * wrapped with the caller's collector and current coroutine context.
     */
    override suspend fun collect(collector: StreamCollector<Any?>) {
        val safeCollector = SafeStreamCollector(collector, coroutineContext)
        try {
            @Suppress("UNCHECKED_CAST")
            val block = target as suspend StreamCollector<Any?>.() -> Unit
            block(safeCollector)
        } finally {
            // Runs in finally so the wrapper releases its intercepted state even when the block
            // throws or is cancelled.
            safeCollector.releaseIntercepted()
        }
    }

    /**
     * Only a null or empty origin passes; the event is always logged as "_err" under origin "auto"
     * with the current wall-clock time.
     */
    override fun logErrorEvent(origin: String?, name: String?, params: Bundle?) {
        val empty = TextUtils.isEmpty(origin)
        // Cast happens before the origin check, so a wrong target type fails even for non-empty
        // origins.
        val logger = target as EventLogger
        if (!empty) {
            throw IllegalStateException("Unexpected call on client side")
        }
        logger.logEvent("auto", "_err", params, true, true, System.currentTimeMillis())
    }

    override fun buildContent(): ContentPayload {
        val build = (target as ContentInfo.Builder).build()
        return ContentPayload(PlatformAdapter(build))
    }

    /**
     * Returns null when the key is absent, so callers can tell an unset value from an explicit
     * false.
     */
    override fun getSessionsEnabled(): Boolean? {
        val metadata: Bundle = target as Bundle
        return if (metadata.containsKey("firebase_sessions_enabled")) {
            metadata.getBoolean("firebase_sessions_enabled")
        } else null
    }

    override fun close() {
        (target as ContentProviderClient?)?.release()
    }

    override fun getSamplingRate(): Double? {
        val metadata: Bundle = target as Bundle
        return if (metadata.containsKey("firebase_sessions_sampling_rate")) {
            metadata.getDouble("firebase_sessions_sampling_rate")
        } else null
    }

    /**
     * The meta-data value is read as whole seconds; a value of 1800 becomes a span of 1800
     * seconds.
     */
    override fun getRestartTimeout(): TimeSpan? {
        val metadata: Bundle = target as Bundle
        return if (metadata.containsKey("firebase_sessions_sessions_restart_timeout")) {
            val seconds = metadata.getInt("firebase_sessions_sessions_restart_timeout")
            TimeSpan(TimeSpans.of(seconds, TimeSpanUnit.SECONDS))
        } else null
    }

    /**
     * The three getters read the bundle captured at construction on every call.
     */
    override suspend fun updateSettings() {
        // Values are read from the bundle; there is nothing to refresh.
    }

    /**
     * The array named selection is passed in the projection slot; the row filter is always the
     * fixed clause "query = ?" bound to selectionArgs, with no sort order or cancellation signal.
     */
    override fun queryProvider(uri: Uri, selection: Array<String>, selectionArgs: Array<String>): Cursor? {
        val client: ContentProviderClient = target as ContentProviderClient? ?: return null
        return try {
            client.query(uri, selection, "query = ?", selectionArgs, null, null)
        } catch (e: RemoteException) {
            Log.w("FontsProvider", "Unable to query the content provider", e)
            null
        }
    }

    /**
     * Target supplies AppOptions, and only its identifier is returned.
     */
    override fun get(): Any? {
        val options = (target as ValueProvider<*>).get() as AppOptions
        return options.identifier
    }

    override fun dispatchToActivity(activity: Activity, layoutInfo: WindowLayoutState) {
        // Only listeners registered for this same activity are updated; others are skipped.
        for (listener in (target as LayoutCallbackRegistry).listeners) {
            if (listener.activity != activity) {
                continue
            }
            // Stored before posting so the listener holds the newest info even before its executor
            // runs the task.
            listener.lastInfo = layoutInfo
            val task = DeferredTask(24, listener, layoutInfo)
            listener.executor.execute(task)
        }
    }

    /**
     * Turns a permission-to-granted map into the arrays that onRequestPermissionsResult expects.
     */
    override fun onPermissionsResult(result: Any?) {
        @Suppress("UNCHECKED_CAST")
        val grantResults = result as Map<String, Boolean>
        val permissions: Array<String> = grantResults.keys.toTypedArray()
        // Pairs keys and values by position, relying on keySet and values of the same map
        // iterating in the same order.
        val results = ArrayList(grantResults.values)
        val codes = IntArray(results.size)
        var permissionIndex = 0
        while (permissionIndex < results.size) {
            // For example {CAMERA=true, RECORD_AUDIO=false} gives codes [PERMISSION_GRANTED,
            // PERMISSION_DENIED], that is [0, -1].
            codes[permissionIndex] =
                if (results[permissionIndex]) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            permissionIndex++
        }
        val fragmentManager = target as FragmentManager
        // Removes the oldest pending launch, so results are matched to requests in first-in,
        // first-out order.
        val info = fragmentManager.launchedFragments.pollFirst()
        if (info == null) {
            Log.w("FragmentManager", "No permissions were requested for $this")
        } else {
            val store = fragmentManager.fragmentStore
            val who = info.who
            // The fragment is found by its who string, as the one that made the request may no
            // longer exist.
            val fragment = store.findFragmentByWho(who)
            if (fragment == null) {
                Log.w("FragmentManager", "Permission request result delivered for unknown Fragment $who")
            } else {
                fragment.onRequestPermissionsResult(info.requestCode, permissions, codes)
            }
        }
    }

    /**
     * The three setters mutate the shared builder and must come before buildContent to appear in
     * its result.
     */
    override fun setExtras(extras: Bundle) {
        ContentInfoHelper.setExtras(target as ContentInfo.Builder, extras)
    }

    override fun setLinkUri(linkUri: Uri) {
        ContentInfoHelper.setLinkUri(target as ContentInfo.Builder, linkUri)
    }

    override fun setFlags(flags: Int) {
        ContentInfoHelper.setFlags(target as ContentInfo.Builder, flags)
    }

    /**
     * The name table is built on first use and then shared through ChannelState. Names not in it
     * fall back to the basic arrow, and "none" maps to TYPE_NULL.
     */
    fun setPointerIconType(name: String) {
        val state = target as ChannelState
        val delegate = state.delegate
        val basic = PointerIcon.TYPE_ARROW
        // The table is built only while the shared static is null, so later instances reuse it.
        if (ChannelState.systemCursors == null) {
            val cursors = CursorTable(0)
            cursors.put("alias", PointerIcon.TYPE_ALIAS)
            cursors.put("allScroll", PointerIcon.TYPE_ALL_SCROLL)
            cursors.put("basic", basic)
            cursors.put("cell", PointerIcon.TYPE_CELL)
            cursors.put("click", PointerIcon.TYPE_HAND)
            cursors.put("contextMenu", PointerIcon.TYPE_CONTEXT_MENU)
            cursors.put("copy", PointerIcon.TYPE_COPY)
            cursors.put("forbidden", PointerIcon.TYPE_NO_DROP)
            cursors.put("grab", PointerIcon.TYPE_GRAB)
            cursors.put("grabbing", PointerIcon.TYPE_GRABBING)
            cursors.put("help", PointerIcon.TYPE_HELP)
            // Several names share one icon type: "move" and "allScroll" both give TYPE_ALL_SCROLL,
            // and resizeLeft, resizeRight and resizeColumn all give the horizontal double arrow.
            cursors.put("move", PointerIcon.TYPE_ALL_SCROLL)
            cursors.put("none", PointerIcon.TYPE_NULL)
            cursors.put("noDrop", PointerIcon.TYPE_NO_DROP)
            cursors.put("precise", PointerIcon.TYPE_CROSSHAIR)
            cursors.put("text", PointerIcon.TYPE_TEXT)
            cursors.put("resizeColumn", PointerIcon.TYPE_HORIZONTAL_DOUBLE_ARROW)
            cursors.put("resizeDown", PointerIcon.TYPE_VERTICAL_DOUBLE_ARROW)
            cursors.put("resizeDownLeft", PointerIcon.TYPE_TOP_RIGHT_DIAGONAL_DOUBLE_ARROW)
            cursors.put("resizeDownRight", PointerIcon.TYPE_TOP_LEFT_DIAGONAL_DOUBLE_ARROW)
            cursors.put("resizeLeft", PointerIcon.TYPE_HORIZONTAL_DOUBLE_ARROW)
            cursors.put("resizeLeftRight", PointerIcon.TYPE_HORIZONTAL_DOUBLE_ARROW)
            cursors.put("resizeRight", PointerIcon.TYPE_HORIZONTAL_DOUBLE_ARROW)
            cursors.put("resizeRow", PointerIcon.TYPE_VERTICAL_DOUBLE_ARROW)
            cursors.put("resizeUp", PointerIcon.TYPE_VERTICAL_DOUBLE_ARROW)
            cursors.put("resizeUpDown", PointerIcon.TYPE_VERTICAL_DOUBLE_ARROW)
            cursors.put("resizeUpLeft", PointerIcon.TYPE_TOP_LEFT_DIAGONAL_DOUBLE_ARROW)
            cursors.put("resizeUpRight", PointerIcon.TYPE_TOP_RIGHT_DIAGONAL_DOUBLE_ARROW)
            cursors.put("resizeUpLeftDownRight", PointerIcon.TYPE_TOP_LEFT_DIAGONAL_DOUBLE_ARROW)
            cursors.put("resizeUpRightDownLeft", PointerIcon.TYPE_TOP_RIGHT_DIAGONAL_DOUBLE_ARROW)
            cursors.put("verticalText", PointerIcon.TYPE_VERTICAL_TEXT)
            cursors.put("wait", PointerIcon.TYPE_WAIT)
            cursors.put("zoomIn", PointerIcon.TYPE_ZOOM_IN)
            cursors.put("zoomOut", PointerIcon.TYPE_ZOOM_OUT)
            ChannelState.systemCursors = cursors
        }
        val type = ChannelState.systemCursors.getOrDefault(name, basic)
        // The system icon is resolved against the host view's context and then set on the
        // delegate.
        delegate.setPointerIcon(PointerIcon.getSystemIcon((state.delegate as HostView).context, type))
    }

    override fun onMethodCall(call: MethodCallInfo, result: CallResult) {
        when (kind) {
            3 -> target as ChannelOwner
            4 -> {
                val localization = target as LocalizationChannel
                if (localization.provider != null) {
                    val method = call.method
                    if (method != "Localization.getStringResource") {
                        (result as ReplyHandler).notImplemented()
                    } else {
                        // Expects a JSON object with a required "key" and an optional "locale"; a
                        // missing key throws JSONException, which becomes an "error" reply.
                        val arguments = call.arguments as JSONObject
                        try {
                            val keyString = arguments.getString("key")
                            // An absent locale is passed on as null.
                            val locale = if (arguments.has("locale")) arguments.getString("locale") else null
                            val message = localization.provider!!.getStringResource(keyString, locale)
                            (result as ReplyHandler).success(message)
                        } catch (e: JSONException) {
                            (result as ReplyHandler).error("error", e.message, null)
                        }
                    }
                }
            }
            else -> {
                // Covers every kind other than 3 and 4.
                val state = target as ChannelState
                if (state.processTextHandler != null) {
                    val method = call.method
                    val arguments = call.arguments
                    // Any other method name gets notImplemented and returns before the arguments
                    // are read.
                    if (method != "ProcessText.processTextAction" && method != "ProcessText.queryTextActions") {
                        (result as ReplyHandler).notImplemented()
                        return
                    }
                    try {
                        if (method == "ProcessText.processTextAction") {
                            // Arguments are positional: index 0 is the action id, 1 the text, 2
                            // the read-only flag.
                            val list = arguments as ArrayList<*>
                            val actionId = list[0] as String
                            val text = list[1] as String
                            val readOnly = list[2] as Boolean
                            // The handler receives the result object and sends the reply itself.
                            state.processTextHandler.processTextAction(actionId, text, readOnly, result as ReplyHandler)
                        } else {
                            val actions = state.processTextHandler.queryTextActions()
                            (result as ReplyHandler).success(actions)
                        }
                    } catch (e: IllegalStateException) {
                        (result as ReplyHandler).error("error", e.message, null)
                    }
                }
            }
        }
    }

    /**
     * Shares the instance monitor with the restore check in the preferences constructor; commit
     * writes to disk before returning.
     */
    @Synchronized
    fun clearPreferences() {
        (target as SharedPreferences).edit().clear().commit()
    }

    override fun run() {
        // Wraps this holder in a kind 3 BoundTask and hands it to the host under the section label
        // "build overlays".
        val task = BoundTask(this, 3)
        (target as OverlayHost).runSection("build overlays", task)
    }

    /**
     * Reads from the buffered window between inputStart and inputEnd first, and only falls back to
     * compressedData when that window is empty.
     */
    fun readUnsignedByte(): Int {
        val buffer = target as GzipBuffer
        val end = buffer.inputEnd
        var start = buffer.inputStart
        val result: Int
        if (end - start > 0) {
            // The mask turns a signed byte into 0..255, so a stored -1 is returned as 255.
            result = buffer.inputBytes[start].toInt() and 0xff
            start++
            buffer.inputStart = start
        } else {
            result = buffer.compressedData.readUnsignedByte()
        }
        // Every byte read, from either source, feeds the CRC and the consumed count.
        buffer.crc.update(result)
        buffer.bytesConsumed++
        return result
    }

    fun readUnsignedShort(): Int {
        // Little-endian: bytes 0x34 then 0x12 give 0x1234 (4660), because Kotlin evaluates the
        // left read first.
        return readUnsignedByte() or (readUnsignedByte() shl 8)
    }

    override fun then(task: Task<Any?>): Any? {
        // A failed task is passed on as a failed task with the same exception; a missing exception
        // fails checkNotNull.
        if (!task.isSuccessful) {
            val exception = task.exception
            Preconditions.checkNotNull(exception)
            return Tasks.forException<Any?>(exception!!)
        }
        val result = task.result as zzahs?
        if (result !is zzahy) {
            val str: String = result!!.javaClass.name
            throw IllegalArgumentException(
                TextJoin.join("Response should be an instance of StartTotpMfaEnrollmentResponse but was ", str, ".")
            )
        }
        // The three string fields must be non-empty, or checkNotEmpty throws; the three numeric
        // fields are passed on unchecked.
        val statusMessage: String = result.zzf()
        Preconditions.checkNotEmpty(statusMessage)
        val verificationId: String = result.zze()
        Preconditions.checkNotEmpty(verificationId)
        val codeLength = result.zzc()
        val codeInterval = result.zzb()
        val deadline = result.zzd()
        val sessionInfo: String = result.zza()
        Preconditions.checkNotEmpty(sessionInfo)
        // Values go to the secret in the order read, together with the auth instance held in
        // target, which may be null.
        return Tasks.forResult<Any>(
            TotpEnrollmentSecret(
                statusMessage,
                verificationId,
                codeLength,
                codeInterval,
                deadline,
                sessionInfo,
                target as FirebaseAuth?
            )
        )
    }

    fun available(): Int {
        // Counts buffered bytes plus unread compressed bytes; with inputStart 10, inputEnd 30 and
        // 100 readable, it returns 120.
        val buffer = target as GzipBuffer
        return buffer.inputEnd - buffer.inputStart + buffer.compressedData.readableBytes
    }

    /**
     * Must run on the measurement worker thread; when the runtime is restricted, nothing is
     * written.
     */
    fun setPointerIconType(origin: String, bundle: Bundle) {
        val controller = target as MeasurementRuntime
        val scheduler = controller.scheduler
        MeasurementRuntime.checkScheduler(scheduler)
        scheduler.checkOnWorkerThread()
        if (!controller.isRestricted()) {
            val uriString: String?
            if (bundle.isEmpty) {
                uriString = null
            } else {
                // For example, an empty origin with {a="1"} gives "auto?a=1".
                val path = if (origin.isEmpty()) "auto" else origin
                val builder = Uri.Builder()
                builder.path(path)
                for (key in bundle.keySet()) {
                    // Each bundle key becomes one query parameter, read with getString.
                    builder.appendQueryParameter(key, bundle.getString(key))
                }
                uriString = builder.build().toString()
            }
            if (!TextUtils.isEmpty(uriString)) {
                val store = controller.store
                MeasurementRuntime.checkStore(store)
                // URI and time are stored together so hasStoredSession and isSessionExpired have a
                // start time to measure from.
                store.pendingEventUri.set(uriString)
                MeasurementRuntime.checkStore(store)
                val now = System.currentTimeMillis()
                store.pendingEventTime.set(now)
            }
        }
    }

    /**
     * All arguments are forwarded unchanged to the upload client.
     */
    override fun onRequestFailed(
        requestName: String?,
        status: Int,
        error: IOException?,
        body: ByteArray?,
        headers: MutableMap<Any?, Any?>?
    ) {
        (target as UploadClient).onUploadResult(requestName, status, error, body, headers)
    }

    fun hasStoredSession(): Boolean {
        val store = (target as MeasurementRuntime).store
        MeasurementRuntime.checkStore(store)
        // A stored time of zero, the unset value, counts as no session.
        return store.pendingEventTime.get() > 0L
    }

    fun isSessionExpired(): Boolean {
        if (!hasStoredSession()) {
            return false
        }
        val controller = target as MeasurementRuntime
        val now = System.currentTimeMillis()
        val store = controller.store
        MeasurementRuntime.checkStore(store)
        // Elapsed wall-clock time since the stored event was recorded.
        val elapsedSinceFirstSession = now - store.pendingEventTime.get()
        val timeoutFlag = MeasurementFlags.pendingEventTimeout
        // Expired only when elapsed is strictly greater: stored 1000, now 5000, timeout 3000 gives
        // 4000 > 3000, so true; an elapsed time equal to the timeout gives false.
        return elapsedSinceFirstSession > controller.config.getLong(null, timeoutFlag)
    }

    override fun zza(level: zzs, message: String?, args: List<Any?>, serviceFlag: Boolean, monitorFlag: Boolean) {
        val component: ScionComponent = target as ScionService
        // Ordinal 0 maps to debug, 1 to an error channel, 3 to verbose, 4 to a warning channel,
        // and every other ordinal to info.
        val channel: LogChannel = when (level.ordinal) {
            0 -> component.getLog().debug
            1 -> {
                val log = component.getLog()
                // For errors and warnings serviceFlag takes priority, then a false monitorFlag
                // picks the plain variant, and otherwise the standard one.
                if (serviceFlag) {
                    log.flaggedError
                } else if (!monitorFlag) {
                    log.plainError
                } else {
                    log.error
                }
            }
            4 -> {
                val log = component.getLog()
                if (serviceFlag) {
                    log.flaggedWarning
                } else if (!monitorFlag) {
                    log.plainWarning
                } else {
                    log.warning
                }
            }
            3 -> component.getLog().verbose
            else -> component.getLog().info
        }
        // One to three arguments are passed individually; with zero or more than three, only the
        // message is logged and the arguments are dropped.
        when (args.size) {
            1 -> channel.log(message, args[0])
            2 -> channel.log(message, args[0], args[1])
            3 -> channel.log(message, args[0], args[1], args[2])
            else -> channel.log(message)
        }
    }

    companion object {
        @JvmStatic
        fun skipBytes(reader: DispatchHolder, n: Int) {
            val source = reader.target as GzipBuffer
            val available = source.inputEnd - source.inputStart
            val crc = source.crc
            val rem: Int
            // Skip what is already buffered first
            if (available > 0) {
                // With 100 bytes buffered and n = 700, 100 are taken here and 600 remain.
                val count = min(available, n)
                val start = source.inputStart
                crc.update(source.inputBytes, start, count)
                source.inputStart += count
                rem = n - count
            } else {
                rem = n
            }
            // Read the rest through a scratch buffer
            if (rem > 0) {
                val skipBuffer = ByteArray(512)
                var totalSkipped = 0
                while (totalSkipped < rem) {
                    // The remaining 600 are read as 512, then 88, through a scratch buffer that is
                    // reused on each pass.
                    val toSkip = min(rem - totalSkipped, 512)
                    source.compressedData.readBytes(skipBuffer, 0, toSkip)
                    crc.update(skipBuffer, 0, toSkip)
                    totalSkipped += toSkip
                }
            }
            // The consumed count grows by the full n, covering both buffered and streamed bytes.
            source.bytesConsumed += n
        }

        @JvmStatic
        fun joinTagged(prefix: String, value: String): String {
            // Joining "a" and "b" gives "a|T|b|*".
            return prefix + "|T|" + value + "|*"
        }

        @JvmStatic
        fun currentUserFor(config: AuthTarget): AuthUser? {
            // The auth instance is looked up by the configured app name.
            val instance = FirebaseAuth.getInstance(AppInstance.getNamed(config.appName))
            val tenantId = config.tenantId
            if (tenantId != null) {
                // Sets the tenant on the shared instance for that app, so it stays in effect for
                // later users; a null tenantId leaves any earlier tenant in place.
                instance.tenantId = tenantId
            }
            return instance.currentUser
        }

        @JvmStatic
        fun forConsentCode(code: String?): DispatchHolder {
            // Only a single-character code goes to fromCode; null, empty or longer codes such as
            // "ab" give UNINITIALIZED.
            val state =
                if (!TextUtils.isEmpty(code) && code!!.length <= 1) ConsentCodes.fromCode(code[0])
                else ConsentState.UNINITIALIZED
            // The state is wrapped as kind 21 through the general target and kind constructor.
            return DispatchHolder(state, 21)
        }
    }
}
