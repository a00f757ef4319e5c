/*
 * Forwards native state, recorder and transcript updates to JavaScript as device events. Every
 * emitter reads the context stored by attach and quietly drops the event when none is attached, so
 * attach must run first. Only the screen recording emitter catches emit exceptions; the other two
 * pass them to their caller.
 */
package com.norlazo.audiodich.systemaudio

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

/** Pushes native translator and screen recorder events to the JS side. */
object SystemAudioTranslatorEvents {
  /**
   * Marked volatile so that an attach made on one thread is visible to emitters running on other
   * threads. A later attach replaces the earlier context.
   */
  @Volatile private var reactContext: ReactApplicationContext? = null

  fun attach(context: ReactApplicationContext) {
    reactContext = context
  }

  /**
   * status and captureSource are passed through unchanged. A null detail reaches JS as null.
   */
  fun emitState(
    supported: Boolean,
    systemAudioSupported: Boolean,
    canDrawOverlays: Boolean,
    mediaProjectionReady: Boolean,
    status: String,
    detail: String?,
    captureSource: String,
  ) {
    val context = reactContext ?: return
    val map = Arguments.createMap().apply {
      putBoolean("supported", supported)
      putBoolean("systemAudioSupported", systemAudioSupported)
      putBoolean("canDrawOverlays", canDrawOverlays)
      putBoolean("mediaProjectionReady", mediaProjectionReady)
      putString("status", status)
      putString("detail", detail)
      // Read when the event is emitted, so each state event carries the conflict JSON the module
      // holds at that moment.
      putString("conflictSessions", SystemAudioTranslatorModule.conflictSessionsJson)
      putString("captureSource", captureSource)
    }
    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("systemAudioState", map)
  }

  /** Full recorder state → WritableMap. */
  fun screenRecordingStateMap(state: ScreenRecorder.State): WritableMap = Arguments.createMap().apply {
    putString("status", state.status)
    putString("uri", state.uri)
    putString("thumbnailUri", state.thumbnailUri)
    // Long values are sent as doubles, which stay exact only up to 2^53.
    putDouble("durationMs", state.durationMs.toDouble())
    putDouble("bytes", state.bytes.toDouble())
    putDouble("t0", state.t0.toDouble())
    putDouble("encoderStartOffsetMs", state.encoderStartOffsetMs.toDouble())
    putDouble("pausedTotalMs", state.pausedTotalMs.toDouble())
    putInt("width", state.width)
    putInt("height", state.height)
    putString("audioSources", state.audioSources)
    putString("reason", state.reason)
  }

  /**
   * Pushes a recorder state to JS. Best-effort: does nothing without an attached React context
   * and ignores emit failures.
   */
  fun emitScreenRecordingState(state: ScreenRecorder.State) {
    val context = reactContext ?: return
    try {
      context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit("screenRecordingState", screenRecordingStateMap(state))
    } catch (_: Exception) {
    }
  }

  fun emitTranscript(original: String, translated: String, isFinal: Boolean) {
    val context = reactContext ?: return
    val map = Arguments.createMap().apply {
      putString("original", original)
      putString("translated", translated)
      putBoolean("isFinal", isFinal)
      // The timestamp comes from the device clock at emit time, not from when the text was
      // recognized.
      putDouble("timestamp", System.currentTimeMillis().toDouble())
    }
    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("systemAudioTranscript", map)
  }
}
