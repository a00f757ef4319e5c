package com.norlazo.audiodich.incomingcall

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject

/**
 * Receives the call-scoped FCM data messages and drives the native ringing surface.
 *
 * A cancellation push ends the ring and queues an "ended" event; an invitation push starts
 * [IncomingCallService] unless it has expired or the app is in the foreground.
 */
class AudioDichMessagingService : FirebaseMessagingService() {
  /**
   * Every refreshed token is queued as a "token" event tagged fcm for JavaScript to pick up.
   */
  override fun onNewToken(token: String) {
    IncomingCallStore.emit(
      JSONObject().put("kind", "token").put("pushKind", "fcm").put("token", token)
    )
  }

  override fun onMessageReceived(message: RemoteMessage) {
    val data = message.data
    val now = System.currentTimeMillis()

    // Cancellation is checked first, so a cancel push never starts ringing.
    IncomingCallPayload.endedInvitation(data)?.let { invitationId ->
      IncomingCallService.end(this, invitationId)
      IncomingCallStore.emit(
        JSONObject().put("kind", "ended").put("invitationId", invitationId).put("reason", "cancelled")
      )
      return
    }

    val payload = IncomingCallPayload.parse(data, now) ?: return
    // A push delivered after its expiry never rings.
    if (payload.expiresAtMs <= now) return // already expired
    // No native ring while the app reports foreground.
    if (IncomingCallStore.appInForeground) return
    IncomingCallService.start(this, payload)
  }
}
