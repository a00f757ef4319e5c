package com.norlazo.audiodich.incomingcall

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bridge between the native ring/notification surface and the app's JS
 * runtime.
 *
 * Events emitted while no listening React context is attached are buffered
 * in order (at most [MAX_PENDING]); once JS has called `drain()`, events go
 * straight to the DeviceEventEmitter. `drain()` snapshots and clears the
 * buffer.
 */
object IncomingCallStore {

  const val EVENT_NAME = "onIncomingCallEvent"
  const val ACTION_ACCEPT = "com.norlazo.audiodich.incomingcall.ACCEPT"

  private val lock = Any()
  private val pending = mutableListOf<String>()
  private var reactContext: ReactApplicationContext? = null
  private var listening: Boolean = false

  /** True while the app is in the foreground. */
  @Volatile
  var appInForeground: Boolean = false

  /**
   * Both are needed: an attached context and a drain() since that attach.
   */
  fun isJsListening(): Boolean = synchronized(lock) { listening && reactContext != null }

  /**
   * Registers [context] as the React context. Events keep buffering until
   * JS calls [drain].
   */
  fun attach(context: ReactApplicationContext) =
    synchronized(lock) {
      reactContext = context
      // A new context starts out not listening, so events stay buffered until JS has subscribed
      // and calls drain().
      listening = false
    }

  /** Clears the bridge only if [context] is still the attached one. */
  fun detach(context: ReactApplicationContext) =
    synchronized(lock) {
      // Identity check, so a late detach of an old context cannot clear a newer one.
      if (reactContext === context) {
        reactContext = null
        listening = false
      }
    }

  /** Emits [event] to JS now, or buffers it if no listening bridge exists. */
  fun emit(event: JSONObject) {
    val text = event.toString()
    val context =
      synchronized(lock) {
        val context = if (listening) reactContext else null
        if (context == null) buffer(text)
        context
      }

    // The JS emit runs outside the lock so the bridge call never holds it.
    if (context == null) return
    try {
      context
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(EVENT_NAME, text)
    } catch (_: Exception) {
      // Bridge tore down mid-emit: buffer so JS picks the event up on drain.
      synchronized(lock) { buffer(text) }
    }
  }

  /** Called under [lock]. Past MAX_PENDING the oldest event is dropped, keeping the last 20. */
  private fun buffer(text: String) {
    if (pending.size >= MAX_PENDING) pending.removeAt(0)
    pending.add(text)
  }

  /** Marks JS as listening, returns every buffered event and clears the buffer. */
  fun drain(): String {
    val buffered =
      synchronized(lock) {
        // Setting listening under the same lock as the snapshot means every event lands either in
        // this batch or in a live emit.
        listening = true
        // Each element is one event's JSON text, not a parsed object.
        val copy = JSONArray(pending)
        pending.clear()
        copy
      }
    return buffered.toString()
  }

  private const val MAX_PENDING = 20
}
