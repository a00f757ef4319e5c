/*
 * Exposes the "IncomingCall" bridge module to JavaScript and ties it to IncomingCallStore and
 * IncomingCallService. Construction attaches the store to the React context, and invalidate
 * detaches it. Accept intents arrive through onNewIntent or, on resume, through the current
 * activity's intent. Each one ends the native ring and queues events that JavaScript later
 * collects with getPendingEvents.
 */
package com.norlazo.audiodich.incomingcall

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject

class IncomingCallModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext), ActivityEventListener, LifecycleEventListener {
  init {
    reactContext.addActivityEventListener(this)
    reactContext.addLifecycleEventListener(this)
    IncomingCallStore.attach(reactContext)
  }

  override fun getName(): String = "IncomingCall"

  /**
   * Kept as no-ops so a JavaScript event emitter can call them, and no listener count is tracked
   * here.
   */
  @ReactMethod
  fun addListener(eventName: String) = Unit

  @ReactMethod
  fun removeListeners(count: Double) = Unit

  @ReactMethod
  fun getFcmToken(promise: Promise) {
    try {
      // The promise is only ever resolved and never rejected: it receives the token on success and
      // null on task failure or on a thrown exception.
      FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
        promise.resolve(if (task.isSuccessful) task.result else null)
      }
    } catch (_: Exception) {
      promise.resolve(null)
    }
  }

  @ReactMethod
  fun getPendingEvents(promise: Promise) {
    promise.resolve(IncomingCallStore.drain())
  }

  @ReactMethod
  fun endCall(invitationId: String, reason: String) {
    IncomingCallService.end(reactContext, invitationId)
  }

  /**
   * JavaScript declares its lifecycle state. Whenever it reports foreground, any native
   * ring surface is dropped.
   */
  @ReactMethod
  fun setAppForeground(foreground: Boolean) {
    IncomingCallStore.appInForeground = foreground
    if (foreground) {
      IncomingCallService.end(reactContext, null)
    }
  }

  private fun handleIntent(intent: Intent?) {
    // Any other action, or a null intent, is ignored.
    if (intent?.action != IncomingCallStore.ACTION_ACCEPT) return
    val call = IncomingCallPayload.fromIntent(intent, System.currentTimeMillis()) ?: return
    intent.action = null // consume the action so it is not handled again on the next resume
    IncomingCallService.end(reactContext, call.invitationId)
    // The incoming event carrying the full payload is queued before the answer event for the same
    // invitation.
    IncomingCallStore.emit(
      JSONObject()
        .put("kind", "incoming")
        .put("invitationId", call.invitationId)
        .put("payload", call.toPayloadJson()),
    )
    // Accepting from the native surface also answers the call.
    IncomingCallStore.emit(
      JSONObject().put("kind", "answer").put("invitationId", call.invitationId),
    )
  }

  override fun onNewIntent(intent: Intent) {
    handleIntent(intent)
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) = Unit

  override fun onHostResume() {
    // This covers an accept intent that launched or is still held by the activity without passing
    // through onNewIntent. The action cleared in handleIntent stops it from firing again on each
    // resume.
    handleIntent(currentActivity?.intent)
  }

  override fun onHostPause() = Unit

  override fun onHostDestroy() = Unit

  /**
   * Detaching before super.invalidate releases the store's reference to this React context.
   */
  override fun invalidate() {
    IncomingCallStore.detach(reactContext)
    super.invalidate()
  }
}
