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
    .putExtra(IncomingCallPayload.EXTRA_INVITATION_ID, invitationId)
    .putExtra(IncomingCallPayload.EXTRA_ROOM_CODE, roomCode)
    .putExtra(IncomingCallPayload.EXTRA_CALLER_ID, callerId)
    .putExtra(IncomingCallPayload.EXTRA_CALLER_NAME, callerName)
    .putExtra(IncomingCallPayload.EXTRA_CALLER_LANGUAGE, callerLanguage)
    .putExtra(IncomingCallPayload.EXTRA_EXPIRES_AT, expiresAtMs)
    .putExtra(IncomingCallPayload.EXTRA_LOCAL_SAVE, localSave)
}
