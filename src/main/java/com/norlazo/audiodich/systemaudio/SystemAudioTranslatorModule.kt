/*
 * Bridges a React Native UI to a background system-audio translator service and to a screen
 * recorder. Commands go to SystemAudioTranslatorService as intents, and screen-recording controls
 * call ScreenRecordingHub.recorder directly. Screen-capture consent is requested through
 * startActivityForResult; onActivityResult stores the result code and intent in companion fields,
 * and start later passes them to the service. Status, detail and capture source also live in the
 * companion object: getState reads them on request, and emitState pushes them to JS as events. For
 * the "system" source, prepareCapture must succeed before start, and recordings are addressed by
 * file or content URIs.
 */
package com.norlazo.audiodich.systemaudio

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Base64
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap

// Runtime state lives in the companion object so it is shared process-wide.
class SystemAudioTranslatorModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext),
    ActivityEventListener {
    /**
     * Holds the promise of the open screen-capture consent request. A prepareCapture call made
     * while it is set is rejected.
     */
    private var mediaProjectionPromise: Promise? = null

    /**
     * JS finds this module under this key among the native modules, so renaming it breaks every JS
     * call into it.
     */
    override fun getName(): String = "SystemAudioTranslator"

    /**
     * Registering as an activity event listener is what routes the consent dialog's result to
     * onActivityResult; without it, a promise stored by prepareCapture would never settle.
     */
    init {
        reactContext.addActivityEventListener(this)
        SystemAudioTranslatorEvents.attach(reactContext)
    }

    @ReactMethod
    fun getState(promise: Promise) {
        // Builds a snapshot from the shared companion fields, so it reflects changes made by the
        // service as well as by this module.
        val map: WritableMap = Arguments.createMap()
        map.putBoolean("supported", true)
        // Playback capture needs API 29 (Q), so this is false on older devices while "supported"
        // stays true.
        map.putBoolean("systemAudioSupported", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        map.putBoolean("canDrawOverlays", Settings.canDrawOverlays(reactContext))
        // Ready only when the last consent result was RESULT_OK and came with an intent; a later
        // denial overwrites an earlier grant.
        map.putBoolean("mediaProjectionReady", permissionResultCode == Activity.RESULT_OK && permissionData != null)
        map.putString("status", runtimeStatus)
        map.putString("detail", runtimeDetail)
        // Passed through as the stored JSON string, or null when none is held.
        map.putString("conflictSessions", conflictSessionsJson)
        map.putString("captureSource", runtimeCaptureSource)
        promise.resolve(map)
    }

    @ReactMethod
    fun openOverlaySettings(promise: Promise) {
        try {
            // Opens the overlay permission page for this package only; NEW_TASK is needed because
            // the start goes through a non-activity context.
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:${reactContext.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            reactContext.startActivity(intent)
            // Resolves once the settings screen opens, not when the user decides, so callers must
            // re-read canDrawOverlays through getState.
            promise.resolve(true)
        } catch (error: Exception) {
            promise.reject("overlay_settings_failed", error)
        }
    }

    @ReactMethod
    fun setStrings(strings: ReadableMap, promise: Promise) {
        // Strings are updated globally first; a running service is told to reload them, while an
        // idle one reads them at its next start.
        SystemAudioNativeStrings.update(strings)
        if (SystemAudioTranslatorService.active) {
            val intent = Intent(reactContext, SystemAudioTranslatorService::class.java).apply {
                action = SystemAudioTranslatorService.ACTION_UPDATE_STRINGS
            }
            reactContext.startService(intent)
        }
        promise.resolve(true)
    }

    @ReactMethod
    fun prepareCapture(promise: Promise) {
        // Below Android 10 this resolves false instead of rejecting, so JS can treat it as "not
        // available" without error handling.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            promise.resolve(false)
            return
        }
        val activity = currentActivity
        if (activity == null) {
            promise.reject("no_activity", "Current activity unavailable")
            return
        }
        val manager = reactContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as? MediaProjectionManager
        if (manager == null) {
            promise.reject("projection_unavailable", "MediaProjection unavailable")
            return
        }
        if (mediaProjectionPromise != null) {
            // A second dialog would leave the first caller's promise unsettled.
            promise.reject("projection_pending", "A screen capture request is already open")
            return
        }
        // The promise is stored before the dialog opens and is settled only in onActivityResult.
        mediaProjectionPromise = promise
        runtimeStatus = "preparing"
        runtimeDetail = SystemAudioNativeStrings.text("permissionWaiting")
        emitState()
        // The request code lets onActivityResult tell this result apart from other activity
        // results.
        activity.startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION)
    }

    @ReactMethod
    fun start(options: ReadableMap, promise: Promise) {
        // A missing or blank captureSource becomes "system"; any other value, such as
        // "microphone", skips both projection checks below.
        val captureSource = options.getString("captureSource").orEmpty().ifBlank { "system" }
        if (captureSource == "system" && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            promise.reject("unsupported", "Audio Playback Capture requires Android 10+")
            return
        }
        // Requires a granted consent from an earlier prepareCapture; otherwise the service would
        // get no usable projection data.
        if (captureSource == "system" && (permissionResultCode != Activity.RESULT_OK || permissionData == null)) {
            promise.reject("missing_projection_permission", "System audio capture permission has not been granted")
            return
        }
        if (ContextCompat.checkSelfPermission(reactContext, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            promise.reject(
                "missing_record_audio_permission",
                "Audio recording permission has not been granted",
            )
            return
        }
        // Recorded before the service starts so that startScreenRecording can check which source
        // is in use.
        runtimeCaptureSource = captureSource
        if (options.hasKey("strings")) {
            options.getMap("strings")?.let(SystemAudioNativeStrings::update)
        }
        val intent = Intent(reactContext, SystemAudioTranslatorService::class.java).apply {
            action = SystemAudioTranslatorService.ACTION_START
            putExtra("accessToken", options.getString("accessToken"))
            putExtra("apiBaseUrl", options.getString("apiBaseUrl"))
            putExtra(
                "organizationId",
                if (options.hasKey("organizationId")) options.getString("organizationId") else null,
            )
            putExtra("wsBaseUrl", options.getString("wsBaseUrl"))
            putExtra("sourceLanguage", options.getString("sourceLanguage"))
            putExtra("targetLanguage", options.getString("targetLanguage"))
            putExtra("enableTts", options.getBoolean("enableTts"))
            putExtra("showOverlay", options.getBoolean("showOverlay"))
            putExtra("overlayMode", options.getString("overlayMode") ?: "both")
            // JS numbers arrive as doubles and are narrowed here; for example, overlayMaxLines 3.0
            // becomes 3, and a missing key gives 4.
            putExtra(
                "overlayMaxLines",
                if (options.hasKey("overlayMaxLines")) options.getDouble("overlayMaxLines").toInt() else 4,
            )
            putExtra(
                "overlayFontSize",
                if (options.hasKey("overlayFontSize")) options.getDouble("overlayFontSize").toFloat() else 16f,
            )
            putExtra(
                "ttsVolume",
                if (options.hasKey("ttsVolume")) options.getDouble("ttsVolume").toFloat() else 0.9f,
            )
            putExtra(
                "originalAudioVolume",
                if (options.hasKey("originalAudioVolume")) {
                    options.getDouble("originalAudioVolume").toFloat()
                } else {
                    1.0f
                },
            )
            putExtra("captureSource", captureSource)
            // Without any consent result the code falls back to RESULT_CANCELED; the extras are
            // sent for the microphone source too.
            putExtra("resultCode", permissionResultCode ?: Activity.RESULT_CANCELED)
            putExtra("resultData", permissionData)
        }
        // Android requires a service started this way to call startForeground soon after it
        // starts.
        ContextCompat.startForegroundService(reactContext, intent)
        // Status is set to "preparing" right away; the actual running or error state comes later
        // from the service's own emitState calls.
        runtimeStatus = "preparing"
        runtimeDetail = SystemAudioNativeStrings.text(
            if (captureSource == "microphone") "startingMicrophone" else "startingSystem",
        )
        emitState()
        // Resolves with the same snapshot getState returns, after the state event has been sent.
        getState(promise)
    }

    @ReactMethod
    fun stop(promise: Promise) {
        val intent = Intent(reactContext, SystemAudioTranslatorService::class.java).apply {
            action = SystemAudioTranslatorService.ACTION_STOP
        }
        // Status becomes "stopped" as soon as the intent is sent, without waiting for the service
        // to finish shutting down.
        reactContext.startService(intent)
        runtimeStatus = "stopped"
        runtimeDetail = SystemAudioNativeStrings.text("stopped")
        emitState()
        getState(promise)
    }

    @ReactMethod
    fun resolveActiveSessions(action: String, promise: Promise) {
        val intent = Intent(reactContext, SystemAudioTranslatorService::class.java).apply {
            // The action string is forwarded unchanged, and the promise resolves once the intent
            // is sent, not when the service acts on it.
            this.action = SystemAudioTranslatorService.ACTION_RESOLVE_ACTIVE_SESSIONS
            putExtra("sessionAction", action)
        }
        reactContext.startService(intent)
        promise.resolve(true)
    }

    /**
     * Asks the translator service to start a screen recording. Only allowed while the
     * capture source is system audio.
     */
    @ReactMethod
    fun startScreenRecording(options: ReadableMap, promise: Promise) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            promise.reject("unsupported", "Screen recording requires Android 10+")
            return
        }
        // Only the "system" source holds a projection, so recording is refused after a microphone
        // start.
        if (runtimeCaptureSource != "system") {
            promise.reject("projection_not_active", "Screen recording needs the system-audio source")
            return
        }
        // A missing includeMic key means false, and RECORD_AUDIO is checked only when the
        // microphone is included.
        val includeMic = options.hasKey("includeMic") && options.getBoolean("includeMic")
        if (includeMic &&
            ContextCompat.checkSelfPermission(reactContext, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            promise.reject(
                "missing_record_audio_permission",
                "Audio recording permission has not been granted",
            )
            return
        }
        val intent = Intent(reactContext, SystemAudioTranslatorService::class.java).apply {
            action = SystemAudioTranslatorService.ACTION_START_SCREEN_RECORDING
            putExtra("srIncludeMic", includeMic)
            putExtra("srFileName", options.getString("fileName"))
            putExtra(
                "srStrings",
                stringsBundle(if (options.hasKey("strings")) options.getMap("strings") else null),
            )
        }
        // startForegroundService can throw, for example when a foreground start is not allowed,
        // and this turns that into a rejection.
        try {
            ContextCompat.startForegroundService(reactContext, intent)
            promise.resolve(true)
        } catch (error: Exception) {
            promise.reject("start_failed", error)
        }
    }

    @ReactMethod
    fun pauseScreenRecording(promise: Promise) {
        val recorder = ScreenRecordingHub.recorder
        // Pause, resume and stop all reject unless a recorder exists and reports itself active.
        if (recorder == null || !recorder.isActive) {
            promise.reject("not_recording", "No screen recording is running")
            return
        }
        val pausedAtMs = recorder.pause()
        val map: WritableMap = Arguments.createMap()
        // Millisecond values are sent as doubles because JS numbers are doubles.
        map.putDouble("pausedAtMs", pausedAtMs.toDouble())
        promise.resolve(map)
    }

    @ReactMethod
    fun resumeScreenRecording(promise: Promise) {
        val recorder = ScreenRecordingHub.recorder
        if (recorder == null || !recorder.isActive) {
            promise.reject("not_recording", "No screen recording is running")
            return
        }
        val (resumedAtMs, pausedTotalMs) = recorder.resume()
        val map: WritableMap = Arguments.createMap()
        map.putDouble("resumedAtMs", resumedAtMs.toDouble())
        map.putDouble("pausedTotalMs", pausedTotalMs.toDouble())
        promise.resolve(map)
    }

    @ReactMethod
    fun stopScreenRecording(promise: Promise) {
        val recorder = ScreenRecordingHub.recorder
        if (recorder == null || !recorder.isActive) {
            promise.reject("not_recording", "No screen recording is running")
            return
        }
        // The promise is settled inside the callback, so it resolves only after the recorder has
        // finished stopping; a null result rejects with the given error, or with the plain code if
        // none is given.
        recorder.stopAsync("user") { result, error ->
            if (result == null) {
                promise.reject("stop_failed", error ?: "stop_failed")
            } else {
                promise.resolve(SystemAudioTranslatorEvents.screenRecordingStateMap(result))
            }
        }
    }

    @ReactMethod
    fun getScreenRecordingState(promise: Promise) {
        val recorder = ScreenRecordingHub.recorder
        // When no recorder exists, the map holds only status "idle" and no timing fields.
        if (recorder == null) {
            val map: WritableMap = Arguments.createMap()
            map.putString("status", "idle")
            promise.resolve(map)
            return
        }
        promise.resolve(SystemAudioTranslatorEvents.screenRecordingStateMap(recorder.currentState()))
    }

    /**
     * Reads up to `length` bytes of a recording starting at `offset` on a background thread
     * and resolves them Base64-encoded. Works for both file and content URIs.
     */
    @ReactMethod
    fun readScreenRecordingChunk(uri: String, offset: Double, length: Double, promise: Promise) {
        // Runs file I/O on its own thread so a large read does not block the bridge thread.
        Thread {
            try {
                // A negative length becomes 0, which gives an empty buffer and resolves an empty
                // string.
                val buffer = ByteArray(length.toLong().coerceAtLeast(0).toInt())
                val read = openForRead(uri).use { stream ->
                    stream.channel.position(offset.toLong())
                    var total = 0
                    // read may return fewer bytes than asked, so it loops until the buffer is full
                    // or end of file; for a 1000-byte file, offset 900 and length 256 give 100
                    // bytes.
                    while (total < buffer.size) {
                        val read = stream.read(buffer, total, buffer.size - total)
                        if (read <= 0) break
                        total += read
                    }
                    total
                }
                // Only the bytes actually read are encoded, and NO_WRAP keeps the Base64 string
                // free of line breaks.
                promise.resolve(Base64.encodeToString(buffer, 0, read, Base64.NO_WRAP))
            } catch (error: Exception) {
                promise.reject("read_failed", error)
            }
        }.start()
    }

    @ReactMethod
    fun getScreenRecordingFileSize(uri: String, promise: Promise) {
        try {
            val parsed = Uri.parse(uri)
            if (parsed.scheme == "file") {
                // File.length gives 0 for a missing file, so this resolves 0 rather than
                // rejecting.
                promise.resolve(java.io.File(parsed.path ?: "").length().toDouble())
                return
            }
            // For content URIs the size comes from fstat on the opened descriptor; if the
            // descriptor is null, it resolves 0.0.
            contentResolver().openFileDescriptor(parsed, "r")?.use {
                promise.resolve(android.system.Os.fstat(it.fileDescriptor).st_size.toDouble())
            } ?: promise.resolve(0.0)
        } catch (error: Exception) {
            promise.reject("stat_failed", error)
        }
    }

    @ReactMethod
    fun shareScreenRecording(uri: String, chooserTitle: String?, promise: Promise) {
        try {
            val send = Intent(Intent.ACTION_SEND).apply {
                // The MIME type is fixed to MP4, and the read grant lets the receiving app open a
                // content URI it has no permission for.
                type = "video/mp4"
                putExtra(Intent.EXTRA_STREAM, Uri.parse(uri))
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val chooser = Intent.createChooser(send, chooserTitle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            (currentActivity ?: reactContext).startActivity(chooser)
            promise.resolve(true)
        } catch (error: Exception) {
            promise.reject("share_failed", error)
        }
    }

    @ReactMethod
    fun deleteScreenRecording(uri: String, promise: Promise) {
        try {
            val parsed = Uri.parse(uri)
            // A file delete returns false when nothing was removed; for content URIs, success
            // means at least one row was deleted.
            val deleted = if (parsed.scheme == "file") {
                java.io.File(parsed.path ?: "").delete()
            } else {
                contentResolver().delete(parsed, null, null) > 0
            }
            promise.resolve(deleted)
        } catch (error: Exception) {
            promise.reject("delete_failed", error)
        }
    }

    private fun contentResolver() = reactContext.contentResolver

    /**
     * Both branches return a FileInputStream; for content URIs, the wrapper closes the descriptor
     * when the stream is closed.
     */
    private fun openForRead(uri: String): java.io.FileInputStream {
        val parsed = Uri.parse(uri)
        if (parsed.scheme == "file") {
            return java.io.FileInputStream(java.io.File(parsed.path ?: ""))
        }
        val descriptor = contentResolver().openFileDescriptor(parsed, "r")
            ?: throw IllegalStateException("Cannot open $uri")
        return android.os.ParcelFileDescriptor.AutoCloseInputStream(descriptor)
    }

    private fun stringsBundle(map: ReadableMap?): Bundle {
        val bundle = Bundle()
        // A null map gives an empty bundle, so the service always gets a Bundle extra.
        map ?: return bundle
        val iterator = map.keySetIterator()
        while (iterator.hasNextKey()) {
            val key = iterator.nextKey()
            // Entries whose string value is null are left out of the bundle.
            map.getString(key)?.let { bundle.putString(key, it) }
        }
        return bundle
    }

    /**
     * These no-op listener methods exist so a JS NativeEventEmitter can subscribe; events are sent
     * regardless of listener counts.
     */
    @ReactMethod
    fun addListener(_eventName: String) = Unit

    @ReactMethod
    fun removeListeners(_count: Double) = Unit

    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        // Every activity result reaches this listener, so any result other than the consent
        // request is ignored.
        if (requestCode != REQUEST_MEDIA_PROJECTION) return
        val promise = mediaProjectionPromise
        // The pending promise is cleared before it is settled, so a new prepareCapture is accepted
        // right after this one.
        mediaProjectionPromise = null
        // Stored even on denial: a grant followed by a cancel leaves RESULT_CANCELED, which makes
        // a later system start reject.
        permissionResultCode = resultCode
        permissionData = data
        if (resultCode == Activity.RESULT_OK && data != null) {
            runtimeStatus = "idle"
            runtimeDetail = SystemAudioNativeStrings.text("permissionGranted")
            emitState()
            // The safe call covers a result that arrives with no promise pending; the outcome is
            // still stored and emitted.
            promise?.resolve(true)
        } else {
            runtimeStatus = "error"
            runtimeDetail = SystemAudioNativeStrings.text("permissionDenied")
            emitState()
            // A denial resolves false instead of rejecting, while the state event carries status
            // "error".
            promise?.resolve(false)
        }
    }

    override fun onNewIntent(intent: Intent) = Unit

    private fun emitState() = emitState(reactContext)

    companion object {
        /** Sends the runtime state, as getState reports it, to JS; the service calls it too. */
        fun emitState(context: Context) {
            SystemAudioTranslatorEvents.emitState(
                supported = true,
                systemAudioSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q,
                canDrawOverlays = Settings.canDrawOverlays(context),
                mediaProjectionReady = permissionResultCode == Activity.RESULT_OK && permissionData != null,
                status = runtimeStatus,
                detail = runtimeDetail,
                captureSource = runtimeCaptureSource,
            )
        }

        // Must not clash with any other request code used by the same activity, or its results
        // would be taken for consent results.
        private const val REQUEST_MEDIA_PROJECTION = 41021

        // These fields are Volatile because they are written and read from different threads, for
        // example bridge calls and the reader thread.
        @Volatile
        var permissionResultCode: Int? = null

        @Volatile
        var permissionData: Intent? = null

        @Volatile
        var runtimeStatus: String = "idle"

        @Volatile
        var runtimeDetail: String? = null

        @Volatile
        var runtimeCaptureSource: String = "system"

        @Volatile
        var latestOriginal: String = ""

        @Volatile
        var latestTranslated: String = ""

        @Volatile
        var conflictSessionsJson: String? = null
    }
}
