/*
 * Tests SystemAudioTranslatorModule and SystemAudioTranslatorService together, using a local
 * TranslationBackend, a synthetic sine-wave recording source and a shadowed playback capture. The
 * module is driven through JsSide, and deliver() runs every service start it requested on one
 * ServiceController. The test reads state from the module's static fields, the service's active
 * flag, the state and transcript events, notifications and overlay views. Screen-capture consent
 * goes through an activity result carrying a ScreenCapture's consent intent. Because module,
 * service and recording hub keep static state, tearDown stops a still-active service, resets those
 * fields and shuts down the backend.
 */
package com.norlazo.audiodich.systemaudio

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import kotlin.math.sin
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWindowManagerImpl
import stubs.JsSide
import stubs.Rejection
import stubs.ScreenCapture
import stubs.ShadowPlaybackCapture
import stubs.TranslationBackend

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPlaybackCapture::class])
class SystemAudioTranslatorTest {
  private val app get() = RuntimeEnvironment.getApplication()
  private lateinit var js: JsSide
  private lateinit var module: SystemAudioTranslatorModule
  private var service: ServiceController<SystemAudioTranslatorService>? = null
  /**
   * A quota of 3 s with a low warning at 2 s, so the microphone test sees quotaLow and then
   * quotaExhausted before it tops up.
   */
  private val backend = TranslationBackend(quotaSeconds = 3, lowAtSeconds = 2).start()
  private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }
  /**
   * Volatile because the recording source reads it on the capture thread while a test changes it.
   */
  @Volatile private var amplitude = 8000.0

  @Before
  fun setUp() {
    js = JsSide(app)
    module = js.module("SystemAudioTranslator")
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    ShadowSettings.setCanDrawOverlays(true)
    var phase = 0
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
      override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        Thread.sleep(5)
        // Writes 16-bit little-endian samples of a sine advancing 0.1 rad per sample; phase keeps
        // counting across reads, so the wave continues from one read to the next.
        for (i in 0 until sizeInBytes / 2) {
          val sample = (amplitude * sin(phase++ * 0.1)).toInt()
          audioData[offsetInBytes + 2 * i] = sample.toByte()
          audioData[offsetInBytes + 2 * i + 1] = (sample shr 8).toByte()
        }
        // Rounds the requested size down to whole 2-byte samples; for example, 641 gives 640.
        return sizeInBytes / 2 * 2
      }
    })
  }

  @After
  fun tearDown() {
    // Stopping through the module and delivering lets the service handle the stop before the
    // static fields below are reset.
    if (SystemAudioTranslatorService.active) {
      js.call { module.stop(it) }
      deliver()
    }
    backend.shutdown()
    ScreenRecordingHub.recorder = null
    SystemAudioTranslatorModule.permissionResultCode = null
    SystemAudioTranslatorModule.permissionData = null
    SystemAudioTranslatorModule.runtimeStatus = "idle"
  }

  /** Runs the intents the module started on the service as the system does. */
  private fun deliver() {
    while (true) {
      val intent = shadowOf(app).nextStartedService ?: break
      val controller = service ?: Robolectric.buildService(SystemAudioTranslatorService::class.java, intent).create().also { service = it }
      // Every start uses start id 1.
      controller.withIntent(intent).startCommand(0, 1)
    }
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun details() = js.events("systemAudioState").map { (it as ReadableMap).getString("detail") }

  /**
   * Compares against the text that SystemAudioNativeStrings.text gives for key with 1 as its
   * second argument.
   */
  private fun waitForDetail(key: String) = js.waitFor { SystemAudioNativeStrings.text(key, 1) in details() }

  private fun options(source: String, vararg more: Any) = JavaOnlyMap.of("captureSource", source, "accessToken", "token-1",
    "apiBaseUrl", "http://127.0.0.1:9", "wsBaseUrl", backend.wsBaseUrl, "sourceLanguage", "en", "targetLanguage", "de",
    "enableTts", true, "showOverlay", true, *more)

  private fun overlayLines(): String {
    // The overlay is the last view added to the window manager and its first child holds the
    // lines; with no overlay the result is "".
    val views = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE) as WindowManager).views
    return ((views.lastOrNull() as? LinearLayout)?.getChildAt(0) as? TextView)?.text?.toString().orEmpty()
  }

  private fun consent(granted: Boolean): Any? {
    js.onHostResume(activity)
    // prepareCapture starts the consent activity for a result, and answer resolves only after
    // onActivityResult.
    val answer = js.Answer().also { module.prepareCapture(it) }
    val request = shadowOf(activity).nextStartedActivityForResult
    val capture = ScreenCapture()
    js.onActivityResult(activity, request.requestCode, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED,
      if (granted) capture.consent() else null)
    // On a grant, returns the ScreenCapture so a test can end the projection later; on a refusal,
    // returns the resolved value, which is false here.
    return answer.await().let { if (granted) capture else it }
  }

  @Test
  fun stateSettingsAndConsentRules() {
    assertEquals("idle", (js.call { module.getState(it) } as ReadableMap).getString("status"))
    js.call { module.openOverlaySettings(it) }
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)

    assertEquals(false, consent(granted = false))
    // A refused consent leaves no projection, so a system-audio start rejects.
    assertEquals("missing_projection_permission", (js.call { module.start(options("system"), it) } as Rejection).code)
    consent(granted = true)
    assertEquals(true, (js.call { module.getState(it) } as ReadableMap).getBoolean("mediaProjectionReady"))
    shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
    assertEquals("missing_record_audio_permission", (js.call { module.start(options("microphone"), it) } as Rejection).code)
    // Both the failed start and the consent flow emit states, in exactly this order.
    assertEquals(listOf("preparing", "error", "preparing", "idle"),
      js.events("systemAudioState").map { (it as ReadableMap).getString("status") })
  }

  @Test
  fun microphoneTranslationRunsEndToEnd() {
    val audio = app.getSystemService(AudioManager::class.java)!!
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0)
    // Another session of the same account is already open.
    val other = OkHttpClient().newWebSocket(Request.Builder().url(backend.wsBaseUrl.replace("ws", "http") + "/translate")
      .header("Authorization", "Bearer token-1").build(), object : WebSocketListener() {})
    // Waits until the backend has seen this first connection.
    js.waitFor { backend.received.size == 1 }

    js.call { module.start(options("microphone", "overlayMode", "translated", "overlayMaxLines", 2.0, "originalAudioVolume", 0.5), it) }
    deliver()
    val running = service!!.get()
    assertEquals("AudioDich video translator",
      shadowOf(running).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
    // originalAudioVolume 0.5 halves the music volume from 10 to 5; stopping restores 10.
    assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    // Reports a successful TTS initialisation (0) so that speech can start.
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(0)
    waitForDetail("sessionConflict")
    // The other open session is reported as a conflict and listed in conflictSessionsJson until
    // the takeover clears it.
    assertTrue(SystemAudioTranslatorModule.conflictSessionsJson!!.contains("session-1"))
    assertEquals("AudioDich is listening to the audio...", overlayLines())

    js.call { module.resolveActiveSessions("takeover", it) }
    deliver()
    js.waitFor { SystemAudioTranslatorModule.conflictSessionsJson == null }
    waitForDetail("quotaLow")
    waitForDetail("quotaExhausted")
    backend.topUp(60)
    waitForDetail("quotaRecovered")
    js.waitFor { js.events("systemAudioTranscript").size >= 3 }
    val transcript = js.events("systemAudioTranscript").first() as ReadableMap
    // The backend's original text describes the audio it received, and the translation is that
    // text prefixed with "[de] ".
    assertTrue(transcript.getString("original")!!.startsWith("heard 1 s of audio at level 5"))
    assertEquals("[de] " + transcript.getString("original"), transcript.getString("translated"))
    // overlayMaxLines 2 keeps only the two latest translated lines on the overlay.
    assertTrue(overlayLines().lines().size == 2 && overlayLines().lines().all { it.startsWith("[de] heard 1 s") })
    assertEquals(transcript.getString("translated"), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList.first())
    // A microphone session has no active projection, so screen recording rejects.
    assertEquals("projection_not_active", (js.call { module.startScreenRecording(JavaOnlyMap(), it) } as Rejection).code)

    js.call { module.setStrings(JavaOnlyMap.of("notificationTitle", "Übersetzer"), it) }
    deliver()
    val manager = app.getSystemService(NotificationManager::class.java)!!
    // setStrings while running changes the posted notification's title.
    assertEquals("Übersetzer", shadowOf(manager).allNotifications.last().extras.getString(Notification.EXTRA_TITLE))

    js.call { module.stop(it) }
    deliver()
    assertEquals("stopped", SystemAudioTranslatorModule.runtimeStatus)
    assertFalse(SystemAudioTranslatorService.active)
    assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    assertEquals("", overlayLines())
    assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown)
    js.call { module.setStrings(JavaOnlyMap(), it) }
    other.cancel()
  }

  @Test
  fun silenceShowsTheNoAudioNotice() {
    // With zero amplitude, after a little over 5 s of silence the detail switches to the no-audio
    // notice, and it returns to the running text once sound resumes.
    amplitude = 0.0
    js.call { module.start(options("microphone", "showOverlay", false), it) }
    deliver()
    js.waitFor { SystemAudioTranslatorModule.runtimeStatus == "running" }
    assertEquals(SystemAudioNativeStrings.text("runningMicrophone"), SystemAudioTranslatorModule.runtimeDetail)
    Thread.sleep(5200)
    waitForDetail("noAudioMicrophone")
    amplitude = 8000.0
    js.waitFor { SystemAudioTranslatorModule.runtimeDetail == SystemAudioNativeStrings.text("runningMicrophone") }
  }

  @Test
  fun unreachableBackendEndsInError() {
    js.call { module.start(options("microphone", "wsBaseUrl", "ws://127.0.0.1:9"), it) }
    deliver()
    js.waitFor { SystemAudioTranslatorModule.runtimeStatus == "error" }
    assertFalse(SystemAudioTranslatorService.active)
  }

  private fun startSystem(): ScreenCapture {
    val capture = consent(granted = true) as ScreenCapture
    js.call { module.start(options("system", "showOverlay", false, "enableTts", false), it) }
    deliver()
    js.waitFor { SystemAudioTranslatorModule.runtimeStatus == "running" }
    return capture
  }

  private fun record(vararg options: Any) = js.call { module.startScreenRecording(JavaOnlyMap.of(*options), it) }.also { deliver() }

  private fun recording(call: (com.facebook.react.bridge.Promise) -> Unit) = js.call(call) as ReadableMap

  @Test
  fun screenRecordingPausesResumesAndStops() {
    startSystem()
    assertEquals("idle", recording { module.getScreenRecordingState(it) }.getString("status"))
    shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
    // includeMic needs RECORD_AUDIO.
    assertEquals("missing_record_audio_permission", (record("includeMic", true) as Rejection).code)
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    record("includeMic", true, "fileName", "talk.mp4", "strings", JavaOnlyMap.of("recording", "Aufnahme"))
    val manager = app.getSystemService(NotificationManager::class.java)!!
    assertEquals("Aufnahme", shadowOf(manager).allNotifications.last().extras.getString(Notification.EXTRA_SUB_TEXT))
    js.waitFor { recording { module.getScreenRecordingState(it) }.getDouble("bytes") > 0 }

    val pausedAt = recording { module.pauseScreenRecording(it) }.getDouble("pausedAtMs")
    // Pausing twice keeps the first pausedAtMs, and resuming twice keeps the same pausedTotalMs.
    assertEquals(pausedAt, recording { module.pauseScreenRecording(it) }.getDouble("pausedAtMs"), 0.0)
    Thread.sleep(300)
    val resumed = recording { module.resumeScreenRecording(it) }
    assertTrue(resumed.getDouble("pausedTotalMs") >= 300)
    assertEquals(resumed.getDouble("pausedTotalMs"), recording { module.resumeScreenRecording(it) }.getDouble("pausedTotalMs"), 0.0)

    val done = recording { module.stopScreenRecording(it) }
    // The stop result lists both audio sources and gives the reason user.
    assertEquals(listOf("stopped", "system,mic", "user"), listOf(done.getString("status"), done.getString("audioSources"), done.getString("reason")))
    assertTrue(done.getString("uri")!!.startsWith("file://") && done.getString("uri")!!.endsWith("/talk.mp4"))
    assertTrue(done.getDouble("pausedTotalMs") >= 300 && done.getDouble("encoderStartOffsetMs") >= 0)
    // Duration excludes paused time, so it cannot exceed the wall time since t0 minus
    // pausedTotalMs.
    assertTrue(done.getDouble("durationMs") <= System.currentTimeMillis() - done.getDouble("t0") - done.getDouble("pausedTotalMs"))
    val statuses = js.events("screenRecordingState").map { (it as ReadableMap).getString("status") }
    // Consecutive repeats are collapsed so that only status changes are compared.
    assertEquals(listOf("recording", "paused", "recording", "stopping", "stopped"),
      statuses.filterIndexed { i, status -> i == 0 || statuses[i - 1] != status })
    assertEquals("not_recording", (js.call { module.stopScreenRecording(it) } as Rejection).code)

    val uri = done.getString("uri")!!
    val size = js.call { module.getScreenRecordingFileSize(uri, it) } as Double
    assertEquals(done.getDouble("bytes"), size, 0.0)
    // Asking for 100 bytes starting 10 bytes before the end returns only the 10 that remain.
    val tail = js.call { module.readScreenRecordingChunk(uri, size - 10, 100.0, it) } as String
    assertEquals(10, android.util.Base64.decode(tail, 0).size)
    js.call { module.shareScreenRecording(uri, "Share", it) }
    // Sharing starts a chooser from the foreground activity.
    assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
    assertEquals(true, js.call { module.deleteScreenRecording(uri, it) })
    assertFalse(java.io.File(android.net.Uri.parse(uri).path!!).exists())
  }

  @Test
  fun endOfProjectionStopsRecordingAndTranslation() {
    val capture = startSystem()
    record()
    js.waitFor { ScreenRecordingHub.recorder?.isActive == true }
    // Ending the projection stops the recording with reason projection_stopped, keeps no thumbnail
    // and stops translation; once the stop is delivered, no notification remains.
    capture.end()
    js.waitFor { ScreenRecordingHub.recorder!!.currentState().status == "stopped" }
    assertEquals("projection_stopped", ScreenRecordingHub.recorder!!.currentState().reason)
    assertEquals("stopped", SystemAudioTranslatorModule.runtimeStatus)
    assertNull(ScreenRecordingHub.recorder!!.currentState().thumbnailUri)
    deliver()
    assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
  }
}
