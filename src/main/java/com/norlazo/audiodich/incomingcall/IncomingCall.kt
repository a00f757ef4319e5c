package com.norlazo.audiodich.incomingcall

import android.content.Intent
import org.json.JSONObject

/**
 * A parsed incoming-call invitation: the single value carried through the accept/decline
 * Intent extras and serialized into the payload handed to JavaScript.
 */
data class IncomingCall(
  val invitationId: String,
  val roomCode: String,
  val callerId: String,
  val callerName: String,
  val callerLanguage: String,
  val expiresAtMs: Long,
  val localSave: Boolean = false,
) {
  /** Serialized as the `incoming_call` payload for JavaScript. */
  fun toPayloadJson(): JSONObject = JSONObject()
    .put("type", "incoming_call")
    .put("invitationId", invitationId)
    .put("roomCode", roomCode)
    .put(
      "caller",
      JSONObject()
        .put("id", callerId)
        .put("displayName", callerName)
        .put("language", callerLanguage),
    )
    .put("expiresAt", expiresAtMs)
    .put("localSave", localSave)

  /**
   * Writes every field as an extra, with expiresAt as a Long and localSave as a Boolean, so the
   * call can be rebuilt from the Intent alone.
   */
  fun putInto(intent: Intent): Intent = intent
    .putExtra("invitationId", invitationId)
    .putExtra("roomCode", roomCode)
    .putExtra("callerId", callerId)
    .putExtra("callerName", callerName)
    .putExtra("callerLanguage", callerLanguage)
    .putExtra("expiresAt", expiresAtMs)
    .putExtra("localSave", localSave)
}
