/*
 * Exposes microphone capture to React Native. start opens a 16-bit mono AudioRecord, and a single
 * background thread reads it and sends each block to JavaScript as a base64 event. stop ends that
 * loop by clearing the shared running flag. The module also lists input and communication devices
 * and steers the recording to a chosen input. Through AudioManager it switches the audio mode, the
 * communication device or Bluetooth SCO so that headset routes work. Route state (saved mode, SCO
 * flag, active and explicit flags) is shared by the bridge methods and the capture thread, and is
 * changed only under the module's lock.
 */
package com.norlazo.audiodich.micaudio

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.util.Log

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MicAudioStreamModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  companion object {
    private const val TAG = "MicAudioStream"
    private const val EVENT_AUDIO_CHUNK = "micAudioChunk"
    private const val EVENT_DEVICES_CHANGED = "micAudioDevicesChanged"
    private const val DEFAULT_SAMPLE_RATE = 16_000
    /**
     * Device type value compared directly against AudioDeviceInfo.type. It is both a selectable
     * input type and one of the two types isBluetoothInput accepts.
     */
    private const val TYPE_BLE_HEADSET = 26
    /**
     * Only inputs whose type is in this set are listed, matched by uid or accepted as a preferred
     * input. Every other input type is filtered out.
     */
    private val SELECTABLE_INPUT_TYPES = setOf(
      AudioDeviceInfo.TYPE_BUILTIN_MIC,
      AudioDeviceInfo.TYPE_WIRED_HEADSET,
      AudioDeviceInfo.TYPE_USB_HEADSET,
      AudioDeviceInfo.TYPE_USB_DEVICE,
      AudioDeviceInfo.TYPE_USB_ACCESSORY,
      AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
      TYPE_BLE_HEADSET
    )
  }

  override fun getName(): String = "MicAudioStream"

  /**
   * One thread runs each capture loop. Because there is only one, a later session's loop cannot
   * begin reading until the previous loop has returned.
   */
  private val executor: ExecutorService = Executors.newSingleThreadExecutor()

  /**
   * Set by start before the loop is queued and cleared by stop or by the loop's finally block. The
   * loop checks it between reads on another thread, hence volatile.
   */
  @Volatile private var running = false
  @Volatile private var audioRecord: AudioRecord? = null
  private var deviceCallbackRegistered = false
  private var bluetoothScoStarted = false
  /**
   * Audio mode found before the first communication route was applied, restored when that route is
   * released.
   */
  private var previousAudioMode = AudioManager.MODE_NORMAL
  /**
   * True while this module has switched to MODE_IN_COMMUNICATION and set a communication device.
   * Only then does release clear the device and restore the mode.
   */
  @Volatile private var communicationRouteActive = false
  /**
   * Set when JavaScript named a communication output. While it is true, input changes leave the
   * communication route alone instead of deriving it from the input.
   */
  @Volatile private var communicationRouteExplicit = false

  /**
   * Looked up on every access rather than cached.
   */
  private val audioManager: AudioManager
    get() = reactContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

  /**
   * Registered only by startDeviceObserver. Both additions and removals emit an empty map, so
   * device details come from getAudioDeviceSnapshot.
   */
  private val deviceCallback = object : AudioDeviceCallback() {
    override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
      emitDevicesChanged()
    }

    override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
      emitDevicesChanged()
    }
  }

  @ReactMethod
  fun start(options: ReadableMap, promise: Promise) {
    // A second start while capturing resolves true and ignores the new options.
    if (running) {
      promise.resolve(true)
      return
    }

    if (ContextCompat.checkSelfPermission(reactContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      promise.reject("mic_permission_denied", "Microphone permission is required")
      return
    }

    // Options default to 16 kHz, echo cancellation on, and no preferred input or output. An empty
    // uid means none.
    val sampleRate = if (options.hasKey("sampleRate")) options.getInt("sampleRate") else DEFAULT_SAMPLE_RATE
    val echoCancellation = !options.hasKey("echoCancellation") || options.getBoolean("echoCancellation")
    val preferredInputUid = if (options.hasKey("preferredInputUid")) options.getString("preferredInputUid").orEmpty() else ""
    val communicationOutputUid = if (options.hasKey("communicationOutputUid")) options.getString("communicationOutputUid").orEmpty() else ""
    val minRecord = AudioRecord.getMinBufferSize(
      sampleRate,
      AudioFormat.CHANNEL_IN_MONO,
      AudioFormat.ENCODING_PCM_16BIT
    )

    // A zero or negative result marks an unsupported rate or format, or a query error, so no
    // recorder is built.
    if (minRecord <= 0) {
      promise.reject("audio_record_unavailable", "AudioRecord buffer is unavailable")
      return
    }

    // At 16000 Hz, sampleRate / 5 is 3200. With a smaller minimum the buffer is 6400 bytes, which
    // is 3200 16-bit samples, or 200 ms of mono audio per read.
    val bufferSize = maxOf(minRecord, sampleRate / 5) * 2
    val audioSource = if (echoCancellation) {
      MediaRecorder.AudioSource.VOICE_COMMUNICATION
    } else {
      MediaRecorder.AudioSource.MIC
    }
    fun buildRecord(source: Int): AudioRecord =
      AudioRecord.Builder()
        .setAudioSource(source)
        .setAudioFormat(AudioFormat.Builder()
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .setSampleRate(sampleRate)
          .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
          .build())
        .setBufferSizeInBytes(bufferSize)
        .build()
    // If building with the chosen source throws, MIC is tried once, and a second failure rejects.
    // A record that builds but is uninitialized is not retried and is handled below.
    val record = try {
      buildRecord(audioSource)
    } catch (error: Exception) {
      Log.w(TAG, "VOICE_COMMUNICATION source failed, falling back to MIC", error)
      try {
        buildRecord(MediaRecorder.AudioSource.MIC)
      } catch (fallbackError: Exception) {
        promise.reject("audio_record_create_failed", fallbackError)
        return
      }
    }

    if (record.state != AudioRecord.STATE_INITIALIZED) {
      record.release()
      promise.reject("audio_record_uninitialized", "AudioRecord could not be initialized")
      return
    }

    // An unknown uid or a refused setPreferredDevice does not fail start. The system input is used
    // instead and a route_fallback event reports it.
    var preferredInput = if (preferredInputUid.isEmpty()) null else findInputDevice(preferredInputUid)
    if (preferredInputUid.isNotEmpty() && (preferredInput == null || !record.setPreferredDevice(preferredInput))) {
      Log.w(TAG, "Preferred input is unavailable, using the system-selected input")
      emitState("route_fallback", "input_unavailable")
      preferredInput = null
    }
    // A route is attempted when an output was named or the input is Bluetooth. Failure only emits
    // route_fallback and capture still starts.
    communicationRouteExplicit = communicationOutputUid.isNotEmpty()
    if ((communicationOutputUid.isNotEmpty() || isBluetoothInput(preferredInput)) &&
        !applyCommunicationRoute(communicationOutputUid, preferredInput)) {
      Log.w(TAG, "Communication route could not be applied, using the system route")
      emitState("route_fallback", "output_unavailable")
    }

    // The fields are set only after every check that can reject, so a rejected start leaves the
    // module idle.
    audioRecord = record
    running = true

    // These effects are attached to this AudioRecord session and are released with it.
    val echoCanceler = if (echoCancellation && AcousticEchoCanceler.isAvailable()) {
      // Creation errors are logged and become null, as does a null from create, so capture
      // continues without the effect.
      runCatching {
        AcousticEchoCanceler.create(record.audioSessionId)?.apply { setEnabled(true) }
      }.onFailure { Log.w(TAG, "Could not enable acoustic echo cancellation", it) }.getOrNull()
    } else {
      null
    }
    val noiseSuppressor = if (NoiseSuppressor.isAvailable()) {
      runCatching {
        NoiseSuppressor.create(record.audioSessionId)?.apply { setEnabled(true) }
      }.onFailure { Log.w(TAG, "Could not enable microphone noise suppression", it) }.getOrNull()
    } else {
      null
    }

    // The loop reads until running is cleared. Reads returning zero neither emit nor count toward
    // the failure limit.
    executor.execute {
      val buffer = ByteArray(bufferSize)
      var failedReads = 0
      try {
        record.startRecording()
        emitState("started", null)

        // A later start stores its own record, which ends this loop even if running was set again.
        while (running && this.audioRecord === record) {
          val read = record.read(buffer, 0, buffer.size)
          if (read > 0) {
            // copyOf trims the array to the bytes actually read and gives the event its own array,
            // since the buffer is reused by the next read.
            emitAudioChunk(buffer.copyOf(read), sampleRate)
            failedReads = 0
          } else if (read < 0) {
            // Give up after five failed reads without a successful one in between.
            failedReads += 1
            if (failedReads >= 5) throw IllegalStateException("Microphone read failed ($read)")
          }
        }
      } catch (error: Exception) {
        emitState("error", error.message ?: "Microphone capture failed")
      } finally {
        echoCanceler?.release()
        noiseSuppressor?.release()
        try { record.stop() } catch (_: Exception) {}
        record.release()
        // The identity check keeps this session from clearing the field, the route or the running
        // flag after a later start has stored a different record.
        if (this.audioRecord === record) {
          this.audioRecord = null
          releaseCommunicationRoute()
          running = false
        }
        emitState("stopped", null)
      }
    }
    promise.resolve(true)
  }

  @ReactMethod
  fun stop(promise: Promise) {
    // Only signals the loop and stops the shared record. Release, route cleanup in the normal path
    // and the stopped event come from the capture thread.
    running = false
    try { audioRecord?.stop() } catch (_: Exception) {}
    releaseCommunicationRoute()
    promise.resolve(true)
  }

  @ReactMethod
  fun getState(promise: Promise) {
    promise.resolve(Arguments.createMap().apply {
      putBoolean("running", running)
    })
  }

  /**
   * uid is the numeric device id as text, the same form that findInputDevice and the route methods
   * compare against. type is the numeric AudioDeviceInfo type.
   */
  private fun deviceMap(device: AudioDeviceInfo): WritableMap = Arguments.createMap().apply {
    putString("uid", device.id.toString())
    putString("name", device.productName.toString())
    putString("type", device.type.toString())
  }

  private fun selectableInputs(): List<AudioDeviceInfo> = audioManager
    .getDevices(AudioManager.GET_DEVICES_INPUTS)
    .filter { it.type in SELECTABLE_INPUT_TYPES }

  private fun findInputDevice(uid: String): AudioDeviceInfo? = selectableInputs()
    .find { it.id.toString() == uid }

  /**
   * A null device counts as not Bluetooth.
   */
  private fun isBluetoothInput(device: AudioDeviceInfo?): Boolean =
    device?.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || device?.type == TYPE_BLE_HEADSET

  /**
   * Locked because both bridge calls and the capture thread's cleanup reach it. With no route
   * active it only resets the flags.
   */
  private fun releaseCommunicationRoute() {
    synchronized(this) {
      val manager = audioManager
      // Below Android 12 no mode change was made, so only the SCO link is undone.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && communicationRouteActive) {
        manager.clearCommunicationDevice()
        manager.setMode(previousAudioMode)
      }
      communicationRouteActive = false
      if (bluetoothScoStarted) {
        manager.stopBluetoothSco()
        bluetoothScoStarted = false
      }
    }
  }

  /**
   * Returns whether the route took effect. From Android 12 this is setCommunicationDevice's
   * result, or false when no output matches.
   */
  private fun applyCommunicationRoute(outputUid: String, inputDevice: AudioDeviceInfo?): Boolean =
    synchronized(this) {
      val manager = audioManager
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
        // Before Android 12 only the SCO route of the preferred input can be applied.
        if (outputUid.isNotEmpty()) return false
        // SCO is started at most once per route, and the flag tells release to stop it.
        if (inputDevice?.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO && !bluetoothScoStarted) {
          manager.startBluetoothSco()
          bluetoothScoStarted = true
        }
        return true
      }
      val outputs = manager.availableCommunicationDevices
      val output = if (outputUid.isNotEmpty()) {
        outputs.find { it.id.toString() == outputUid }
      } else if (inputDevice != null) {
        // Match the communication output to the selected input device.
        outputs.find { it.type == inputDevice.type && it.address == inputDevice.address }
      } else null
      if (output == null) return false
      // The previous mode is saved only on the first apply, so switching outputs later never
      // stores MODE_IN_COMMUNICATION as the mode to restore.
      if (!communicationRouteActive) {
        previousAudioMode = manager.mode
        manager.mode = AudioManager.MODE_IN_COMMUNICATION
        communicationRouteActive = true
      }
      manager.setCommunicationDevice(output)
    }

  @ReactMethod
  fun getAudioDeviceSnapshot(promise: Promise) {
    try {
      val inputs = Arguments.createArray()
      selectableInputs().forEach { inputs.pushMap(deviceMap(it)) }

      val outputs = Arguments.createArray()
      val canSelectOutput = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
      // Output lists and the current communication device exist only from Android 12. Older
      // versions report no outputs, a null current output and routing unsupported.
      val current = if (canSelectOutput) {
        audioManager.availableCommunicationDevices.forEach { outputs.pushMap(deviceMap(it)) }
        audioManager.communicationDevice
      } else null
      // Any exception while reading the routed device becomes a null currentInput.
      val routed = runCatching {
        audioRecord?.routedDevice
      }.getOrNull()

      promise.resolve(Arguments.createMap().apply {
        putArray("inputs", inputs)
        if (routed != null) putMap("currentInput", deviceMap(routed)) else putNull("currentInput")
        putArray("communicationOutputs", outputs)
        if (current != null) putMap("currentCommunicationOutput", deviceMap(current))
        else putNull("currentCommunicationOutput")
        putBoolean("communicationRoutingSupported", canSelectOutput)
      })
    } catch (error: Exception) {
      promise.reject("route_failed", error)
    }
  }

  @ReactMethod
  fun setPreferredInput(uid: String, promise: Promise) {
    val record = audioRecord
    // An empty uid clears the preference on a live record and, unless an output was chosen
    // explicitly, drops the derived route. With no record it just resolves.
    if (uid.isEmpty()) {
      if (record != null) {
        record.setPreferredDevice(null)
        if (!communicationRouteExplicit) releaseCommunicationRoute()
      }
      promise.resolve(true)
      return
    }
    val device = findInputDevice(uid)
    if (device == null) {
      promise.reject("input_unavailable", "The selected input is no longer connected")
      return
    }
    // Without an active record the uid is only checked for presence, and nothing is kept for a
    // later start.
    if (record != null) {
      if (!record.setPreferredDevice(device)) {
        promise.reject("route_failed", "The selected input could not be routed")
        return
      }
      // Bluetooth inputs get a matching output route. Other inputs drop any route this module
      // derived.
      if (!communicationRouteExplicit) {
        if (isBluetoothInput(device)) applyCommunicationRoute("", device)
        else releaseCommunicationRoute()
      }
    }
    promise.resolve(true)
  }

  @ReactMethod
  fun setCommunicationOutput(uid: String, promise: Promise) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      promise.reject("output_unsupported", "Communication device selection requires Android 12 or newer")
      return
    }
    // Clearing the output also hands route control back to the input choice.
    if (uid.isEmpty()) {
      communicationRouteExplicit = false
      releaseCommunicationRoute()
      promise.resolve(true)
      return
    }
    val output = audioManager.availableCommunicationDevices.find { it.id.toString() == uid }
    if (output == null) {
      promise.reject("output_unavailable", "The selected communication output is no longer connected")
      return
    }
    // When idle, a valid output is only verified. It is applied only while capturing or while a
    // route is already active.
    if (communicationRouteActive || running) {
      communicationRouteExplicit = true
      if (!applyCommunicationRoute(uid, null)) {
        promise.reject("route_failed", "The selected communication output could not be routed")
        return
      }
    }
    promise.resolve(true)
  }

  @ReactMethod
  fun startDeviceObserver(promise: Promise) {
    // The flag keeps the callback from being registered twice. Its events arrive on the main
    // thread.
    if (!deviceCallbackRegistered) {
      audioManager.registerAudioDeviceCallback(deviceCallback, Handler(Looper.getMainLooper()))
      deviceCallbackRegistered = true
    }
    promise.resolve(true)
  }

  @ReactMethod
  fun stopDeviceObserver(promise: Promise) {
    if (deviceCallbackRegistered) {
      audioManager.unregisterAudioDeviceCallback(deviceCallback)
      deviceCallbackRegistered = false
    }
    promise.resolve(true)
  }

  @ReactMethod
  fun openSystemAudioSettings(promise: Promise) {
    try {
      // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application context, not
      // from an activity.
      reactContext.startActivity(Intent(Settings.ACTION_SOUND_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("settings_unavailable", error)
    }
  }

  private fun emitDevicesChanged() {
    // Device events that arrive before the JS runtime is ready are dropped.
    if (!reactContext.hasActiveReactInstance()) return
    reactContext.runOnJSQueueThread {
      reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(EVENT_DEVICES_CHANGED, Arguments.createMap())
    }
  }

  /**
   * Each chunk is self-describing: little-endian signed 16-bit mono PCM in one unwrapped base64
   * string, with the rate and a wall-clock millisecond timestamp taken when the chunk is built.
   */
  private fun emitAudioChunk(bytes: ByteArray, sampleRate: Int) {
    val payload = Arguments.createMap().apply {
      putString("base64", Base64.encodeToString(bytes, Base64.NO_WRAP))
      putInt("sampleRate", sampleRate)
      putInt("channels", 1)
      putString("encoding", "pcm_s16le")
      putDouble("timestamp", System.currentTimeMillis().toDouble())
    }

    reactContext.runOnJSQueueThread {
      reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(EVENT_AUDIO_CHUNK, payload)
    }
  }

  /**
   * Start, stop, error and route_fallback notices all go out as micAudioState events, and detail
   * may be null.
   */
  private fun emitState(status: String, detail: String?) {
    val payload = Arguments.createMap().apply {
      putString("status", status)
      putString("detail", detail)
    }

    reactContext.runOnJSQueueThread {
      reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit("micAudioState", payload)
    }
  }

  /**
   * These no-op methods exist so that the JavaScript event emitter wrapper can call them.
   */
  @ReactMethod
  fun addListener(eventName: String) {
    // Required for RN's NativeEventEmitter object wrapper
  }

  @ReactMethod
  fun removeListeners(count: Double) {
    // Required for RN's NativeEventEmitter object wrapper
  }
}
