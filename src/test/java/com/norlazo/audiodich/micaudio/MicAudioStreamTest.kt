/*
 * Tests MicAudioStreamModule with a fake recording source and a fixed device list. Setup grants
 * RECORD_AUDIO and makes every AudioRecord read sleep 20 ms and then return the same 640-byte PCM
 * block. It also installs three input devices and two communication outputs with fixed ids. Tests
 * drive start, stop, routing and device observation through JsSide and check the micAudioState,
 * micAudioChunk and micAudioDevicesChanged events. tearDown stops capture and waits for a stopped
 * state or for getState to report not running.
 */
package com.norlazo.audiodich.micaudio

import android.Manifest
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.provider.Settings
import android.util.Base64
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.util.ReflectionHelpers
import stubs.JsSide
import stubs.Rejection

@RunWith(RobolectricTestRunner::class)
class MicAudioStreamTest {
  private val app get() = RuntimeEnvironment.getApplication()
  private val audio get() = app.getSystemService(AudioManager::class.java)!!
  private lateinit var js: JsSide
  private lateinit var module: MicAudioStreamModule
  /**
   * Each byte is its index times 7, truncated to a byte, so a decoded chunk can be compared
   * exactly.
   */
  private val pcm = ByteArray(640) { (it * 7).toByte() }
  /**
   * Ids 1 to 4 reappear as the uid strings that the snapshot and routing tests use.
   */
  private val mic = device(AudioDeviceInfo.TYPE_WIRED_HEADSET, 1)
  private val headsetIn = device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, 2)
  private val headsetOut = device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, 3, input = false)
  private val speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 4, input = false)

  /** A device with a fixed id; inputs get the source role that AudioRecord routing checks. */
  private fun device(type: Int, id: Int, input: Boolean = true): AudioDeviceInfo = AudioDeviceInfoBuilder.newBuilder().setType(type).build().also {
    // Reflection sets the id on the port handle and the port role on the device that the builder
    // returns.
    val port = ReflectionHelpers.getField<Any>(it, "mPort")
    ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(port, "mHandle"), "mId", id)
    ReflectionHelpers.setField(port, "mRole", if (input) 1 else 2)
  }

  @Before
  fun setUp() {
    js = JsSide(app)
    module = js.module("MicAudioStream")
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
      override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        // The sleep paces the reads so that chunks arrive over time rather than in a tight loop.
        Thread.sleep(20)
        pcm.copyInto(audioData, offsetInBytes)
        // Returns 640 bytes whatever size was requested.
        return pcm.size
      }
    })
    // The telephony input is installed as well, but the snapshot test shows that it is not listed
    // as selectable.
    shadowOf(audio).setInputDevices(listOf(mic, headsetIn, device(AudioDeviceInfo.TYPE_TELEPHONY, 5)))
    shadowOf(audio).setAvailableCommunicationDevices(listOf(headsetOut, speaker))
  }

  @After
  fun tearDown() {
    js.call { module.stop(it) }
    // The stop is asynchronous, so the wait keeps a capture loop from running into the next test.
    js.waitFor { js.events("micAudioState").any { (it as ReadableMap).getString("status") == "stopped" } || !running() }
  }

  private fun running() = (js.call { module.getState(it) } as ReadableMap).getBoolean("running")

  private fun states() = js.events("micAudioState").map { (it as ReadableMap).let { s -> s.getString("status") + "/" + s.getString("detail") } }

  /**
   * Options are given as alternating keys and values.
   */
  private fun start(vararg options: Any) = js.call { module.start(JavaOnlyMap.of(*options), it) }

  @Test
  fun captureStreamsPcmChunksUntilStopped() {
    shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
    // While RECORD_AUDIO is denied, start rejects with mic_permission_denied.
    assertEquals("mic_permission_denied", (start() as Rejection).code)
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

    assertEquals(true, start("sampleRate", 16000))
    js.waitFor { js.events("micAudioChunk").size >= 2 }
    // A second start while capturing also resolves true; the first chunk checked below still comes
    // from the 16000 Hz session.
    assertEquals(true, start("sampleRate", 8000))
    assertTrue(running())
    val chunk = js.events("micAudioChunk").first() as ReadableMap
    assertArrayEquals(pcm, Base64.decode(chunk.getString("base64"), Base64.NO_WRAP))
    // Each chunk is base64 PCM labelled with its sample rate, one channel and 16-bit little-endian
    // encoding.
    assertEquals(listOf(16000, 1, "pcm_s16le"), listOf(chunk.getInt("sampleRate"), chunk.getInt("channels"), chunk.getString("encoding")))

    js.call { module.stop(it) }
    // States are "status/detail" strings; "stopped/null" is a stop with no detail.
    js.waitFor { states().contains("stopped/null") }
    assertEquals("started/null", states().first())
    assertEquals(false, running())

    // A start right after a stop hands capture to the new session once the old loop has ended.
    start("sampleRate", 16000)
    js.call { module.stop(it) }
    start("sampleRate", 8000)
    js.waitFor { js.events("micAudioChunk").any { (it as ReadableMap).getInt("sampleRate") == 8000 } }
    // Two stops in total: the first session and the one stopped right after it started. The 8000
    // Hz session keeps running.
    assertEquals(2, states().count { it == "stopped/null" })
    assertTrue(running())
  }

  @Test
  fun unknownPreferredInputFallsBackAndStillStarts() {
    // Uid "99" matches no input, so the first state is a fallback with input_unavailable, and
    // capture still starts.
    start("preferredInputUid", "99")
    js.waitFor { states().contains("started/null") }
    assertEquals("route_fallback/input_unavailable", states().first())
  }

  @Test
  fun snapshotListsSelectableInputsAndCommunicationOutputs() {
    val snapshot = js.call { module.getAudioDeviceSnapshot(it) } as ReadableMap
    fun uids(key: String) = snapshot.getArray(key)!!.let { a: ReadableArray -> (0 until a.size()).map { a.getMap(it)!!.getString("uid") } }
    // Only the wired headset and the SCO input are listed; the telephony input (id 5) is left out.
    assertEquals(listOf("1", "2"), uids("inputs"))
    assertEquals(listOf("3", "4"), uids("communicationOutputs"))
    // No current input is reported here.
    assertTrue(snapshot.isNull("currentInput"))
    assertEquals(true, snapshot.getBoolean("communicationRoutingSupported"))
  }

  @Test
  fun routingRules() {
    assertEquals("input_unavailable", (js.call { module.setPreferredInput("99", it) } as Rejection).code)
    assertEquals("output_unavailable", (js.call { module.setCommunicationOutput("99", it) } as Rejection).code)
    // Choosing an output while not capturing resolves true but leaves the communication device
    // unset.
    assertEquals(true, js.call { module.setCommunicationOutput("4", it) })
    assertEquals(null, audio.communicationDevice)

    audio.mode = AudioManager.MODE_NORMAL
    start()
    // While capturing, choosing the SCO input also routes output to the SCO output (id 3) and
    // switches to MODE_IN_COMMUNICATION. Stopping restores MODE_NORMAL and clears the device.
    assertEquals(true, js.call { module.setPreferredInput("2", it) })
    assertEquals(3, audio.communicationDevice!!.id)
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
    js.call { module.stop(it) }
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    assertEquals(null, audio.communicationDevice)
  }

  @Test
  fun deviceObserverAndSettings() {
    // Android answers a registration with the devices present, then each change.
    js.call { module.startDeviceObserver(it) }
    shadowOf(audio).addInputDevice(device(AudioDeviceInfo.TYPE_USB_HEADSET, 6), true)
    shadowOf(audio).removeInputDevice(mic, true)
    // Three events: one for the registration, one for the added USB headset and one for the
    // removed input.
    js.waitFor { js.events("micAudioDevicesChanged").size == 3 }
    js.call { module.stopDeviceObserver(it) }
    // After stopDeviceObserver, this removal must not add a fourth event.
    shadowOf(audio).removeInputDevice(headsetIn, true)
    js.waitFor { true }
    assertEquals(3, js.events("micAudioDevicesChanged").size)

    js.call { module.openSystemAudioSettings(it) }
    assertEquals(Settings.ACTION_SOUND_SETTINGS, shadowOf(app).nextStartedActivity.action)
  }
}
