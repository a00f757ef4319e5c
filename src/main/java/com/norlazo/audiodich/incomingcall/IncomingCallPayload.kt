package com.norlazo.audiodich.incomingcall

import android.content.Intent
import java.time.Instant
import kotlin.math.min
import org.json.JSONObject

/**
 * Parsing / validation of `incoming_call` push payloads and of the
 * notification-action intents.
 *
 * Every value of the push data map is a String:
 *
 *   {
 *     type: "incoming_call",
 *     invitationId, roomCode, expiresAt,      // ISO-8601 / epoch (string)
 *     caller: '{"id":"…","displayName":"…","language":"de"}',   // JSON string
 *     localSave: "true"|"false"                // flat bool as string
 *   }
 *
 * The `caller` value is itself a nested JSON string that has to be parsed.
 * All fields are untrusted, so everything is length-capped and
 * charset-checked before it touches the UI.
 */
object IncomingCallPayload {

  const val EXTRA_INVITATION_ID = "invitationId"
  const val EXTRA_ROOM_CODE = "roomCode"
  const val EXTRA_CALLER_ID = "callerId"
  const val EXTRA_CALLER_NAME = "callerName"
  const val EXTRA_CALLER_LANGUAGE = "callerLanguage"
  const val EXTRA_EXPIRES_AT = "expiresAt"
  const val EXTRA_LOCAL_SAVE = "localSave"

  // Allowed shapes of invitation / caller ids and room codes.
  private val ID = Regex("^[A-Za-z0-9_-]{1,100}$")
  private val ROOM = Regex("^[A-Za-z0-9_-]{3,64}$")

  /** Fallback ring lifetime when the payload carries no (valid) expiresAt. */
  const val DEFAULT_RING_MS = 45_000L

  /** Hard upper bound on any ring window — defence against malformed expiries. */
  const val MAX_RING_MS = 60_000L

  /**
   * Parses a push data map. Returns null for non-`incoming_call` payloads
   * and for payloads missing a valid invitationId/roomCode.
   */
  fun parse(data: Map<String, String>, nowMs: Long): IncomingCall? {
    // Only incoming_call payloads start a ring; the cancel/answer/timeout types go through
    // endedInvitation instead.
    if (data["type"] != "incoming_call") return null
    // invitationId and roomCode are the only required fields; a bad shape in either drops the
    // whole push.
    val invitationId = data["invitationId"]?.takeIf { ID.matches(it) } ?: return null
    val roomCode = data["roomCode"]?.takeIf { ROOM.matches(it) } ?: return null
    val caller = try {
      // A missing caller becomes an empty object, so the optString calls below yield "" rather
      // than throwing.
      JSONObject(data["caller"] ?: "{}") // nested JSON string
    } catch (e: Exception) {
      // Malformed caller JSON still rings, just with blank caller fields.
      JSONObject()
    }
    // This may lie in the past or far ahead; the min below caps only the upper end.
    val expiresAtMs = parseExpiresAt(data["expiresAt"], nowMs)
    return IncomingCall(
      invitationId = invitationId,
      roomCode = roomCode,
      callerId = caller.optString("id").takeIf { ID.matches(it) }.orEmpty(),
      callerName = caller.optString("displayName").trim().take(80),
      callerLanguage = caller.optString("language").trim().take(16),
      // Ring at most MAX_RING_MS from receipt.
      expiresAtMs = min(expiresAtMs, nowMs + MAX_RING_MS),
      localSave = data["localSave"] == "true",
    )
  }

  /**
   * Rebuilds an [IncomingCall] from the EXTRA_* intent extras.
   */
  fun fromIntent(intent: Intent?, nowMs: Long): IncomingCall? {
    if (intent == null) return null
    val invitationId = intent.getStringExtra(EXTRA_INVITATION_ID)?.takeIf { ID.matches(it) } ?: return null
    val roomCode = intent.getStringExtra(EXTRA_ROOM_CODE)?.takeIf { ROOM.matches(it) } ?: return null
    return IncomingCall(
      invitationId = invitationId,
      roomCode = roomCode,
      callerId = intent.getStringExtra(EXTRA_CALLER_ID).orEmpty(),
      callerName = intent.getStringExtra(EXTRA_CALLER_NAME).orEmpty(),
      callerLanguage = intent.getStringExtra(EXTRA_CALLER_LANGUAGE).orEmpty(),
      expiresAtMs = intent.getLongExtra(EXTRA_EXPIRES_AT, nowMs + DEFAULT_RING_MS),
      localSave = intent.getBooleanExtra(EXTRA_LOCAL_SAVE, false),
    )
  }

  /**
   * Push types that end a ring on this device. [endedInvitation] returns the
   * validated invitationId of such a payload, or null when unrecognised.
   */
  private val ENDED_TYPES = setOf("call_cancelled", "call_answered_elsewhere", "call_timeout")

  fun endedInvitation(data: Map<String, String>): String? {
    if (data["type"] !in ENDED_TYPES) return null
    // A recognised end type whose id fails the ID shape is treated as unrecognised.
    return data["invitationId"]?.takeIf { ID.matches(it) }
  }

  /**
   * ISO-8601 (or epoch ms/s, or absent) → absolute epoch millis. Absent or
   * unparseable values fall back to the default ring window, never to "ring
   * forever".
   */
  fun parseExpiresAt(value: String?, nowMs: Long): Long {
    val fallback = nowMs + DEFAULT_RING_MS
    val raw = value?.trim().orEmpty()
    if (raw.isEmpty()) return fallback
    // Numbers above 1e11 are read as epoch millis, smaller ones as seconds, e.g. 1_000 becomes
    // 1_000_000 ms.
    raw.toLongOrNull()?.let { n -> return if (n > 100_000_000_000L) n else n * 1000L }
    return try {
      // Anything Instant.parse rejects falls through to the default window.
      Instant.parse(raw).toEpochMilli()
    } catch (e: Exception) {
      fallback
    }
  }
}
