/*
 * Runs one incoming-call ring at a time as a foreground service. A START intent carries an
 * IncomingCall in the EXTRA_* extras; handleStart rebuilds it, posts the call-style notification,
 * starts the ringtone and vibration, and schedules a deadline on the main looper. DECLINE, END,
 * that deadline and the system's foreground-service timeout all end in finish. finish cancels the
 * deadline, may emit an "ended" event to IncomingCallStore, broadcasts ACTION_CALL_ENDED, clears
 * current and stops the service. The instance fields hold the ring's state, while the companion's
 * running flag tells end() whether an instance exists at all.
 */
package com.norlazo.audiodich.incomingcall

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.norlazo.audiodich.R
import com.facebook.react.HeadlessJsTaskService
import org.json.JSONObject

/**
 * The ring lifecycle of the native Android incoming-call surface — one service
 * owns the foreground full-screen call notification, the ringtone/vibration,
 * and the hard expiresAt deadline. Decline, expiry and remote end run here;
 * a decline while JS is not listening is handed to IncomingCallDeclineService.
 */
class IncomingCallService : Service() {

  /**
   * Posting the deadline to the main looper runs it on the same thread as onStartCommand, so
   * current and timeout are only touched from that one thread.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Non-null only between handleStart accepting a call and finish; while it is null, DECLINE and
   * END simply stop the service.
   */
  private var current: IncomingCall? = null
  /**
   * Kept so that finish can remove the pending deadline when a ring ends early.
   */
  private var timeout: Runnable? = null
  private var ringtone: Ringtone? = null
  private var vibrator: Vibrator? = null

  override fun onCreate() {
    super.onCreate()
    // Set here and cleared in onDestroy, so end() only sends an intent while an instance is alive.
    running = true
  }

  override fun onDestroy() {
    // Stops the sound and vibration even when the service is destroyed without passing through
    // finish.
    stopRinging()
    running = false
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * Any intent without a known action, including a null redelivery, stops the service at once.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      ACTION_START -> handleStart(intent!!)
      ACTION_DECLINE -> handleDecline(intent?.getStringExtra(IncomingCallPayload.EXTRA_INVITATION_ID))
      ACTION_END -> handleEnd(intent?.getStringExtra(IncomingCallPayload.EXTRA_INVITATION_ID), emitEnded = false)
      else -> stopSelf()
    }
    // A killed ring is not recreated by the system with a null intent.
    return START_NOT_STICKY
  }

  /**
   * The system calls this when the short-service foreground limit runs out. The active call ends
   * as "expired" so the service stops promptly; with nothing ringing, it just stops.
   */
  override fun onTimeout(startId: Int) {
    val call = current
    if (call != null) finish(call, "expired", emitEnded = true) else stopSelfCleanly()
  }

  /**
   * The two-argument overload on newer API levels delegates to the same handling.
   */
  override fun onTimeout(startId: Int, fgsType: Int) = onTimeout(startId)

  private fun handleStart(intent: Intent) {
    val now = System.currentTimeMillis()
    val parsed = IncomingCallPayload.fromIntent(intent, now)
    // If a ring is already active, the new START's payload is ignored and the notification is
    // rebuilt for the current call.
    val call = current ?: parsed
    if (call == null) {
      // A start with no valid payload still has to go foreground before it stops.
      startForegroundWith(placeholderCall())
      stopSelf()
      return
    }
    // Every START re-posts under the same NOTIFICATION_ID, so a repeated start replaces the
    // notification instead of adding a second one.
    startForegroundWith(call)

    // A ring is already active: keep it.
    if (current != null) return

    // A call whose deadline has already passed never rings. It goes straight to finish, and JS
    // gets an "ended" event with reason "expired".
    if (call.expiresAtMs <= now) {
      finish(call, "expired", emitEnded = true)
      return
    }

    current = call
    startRinging()

    // With now=1000: expiresAtMs=31000 rings for 30000 ms; fromIntent's default gives 45000 ms; an
    // expiry ten minutes ahead is capped to 60000 ms.
    val ringForMs = (call.expiresAtMs - now).coerceIn(0L, IncomingCallPayload.MAX_RING_MS)
    timeout = Runnable {
      // Reads current when it fires rather than capturing call, so it only acts if the ring is
      // still active.
      current?.let { finish(it, "expired", emitEnded = true) }
    }.also { handler.postDelayed(it, ringForMs) }
  }

  private fun handleDecline(invId: String?) {
    // Nothing is ringing: the decline started this service, so stop it again.
    val call = current ?: return stopSelfCleanly()
    // A decline naming another invitation is ignored and the ring continues; a decline with no id
    // declines whatever is ringing.
    if (invId != null && call.invitationId != invId) return
    // The "incoming" event goes out before "decline", so JS has the call's payload before it
    // handles the decline. emit keeps that order even when it buffers.
    if (IncomingCallStore.isJsListening()) {
      // JS is live: hand it the call and the decline.
      IncomingCallStore.emit(
        JSONObject()
          .put("kind", "incoming")
          .put("invitationId", call.invitationId)
          .put("payload", call.toPayloadJson()),
      )
      IncomingCallStore.emit(
        JSONObject()
          .put("kind", "decline")
          .put("invitationId", call.invitationId),
      )
    } else {
      // JS is not listening: decline through the headless decline service.
      val declineIntent =
        Intent(this, IncomingCallDeclineService::class.java)
          .putExtra(IncomingCallPayload.EXTRA_INVITATION_ID, call.invitationId)
      // Takes React Native's headless-task wake lock before the decline service starts, so the
      // device can stay awake until the task runs.
      HeadlessJsTaskService.acquireWakeLockNow(this)
      startService(declineIntent)
    }
    // No "ended" event here, because the decline has already been handed to JS or to the decline
    // service.
    finish(call, reason = "declined", emitEnded = false)
  }

  private fun handleEnd(invId: String?, emitEnded: Boolean) {
    val call = current
    if (call == null) {
      // Nothing is ringing: just leave the foreground state and stop.
      stopSelfCleanly()
      return
    }
    // An END for a different invitation leaves the current ring untouched.
    if (invId != null && call.invitationId != invId) return
    // onStartCommand passes emitEnded=false for END, so a remote end produces only the broadcast,
    // not a JS event.
    finish(call, "ended", emitEnded)
  }

  private fun finish(call: IncomingCall, reason: String, emitEnded: Boolean) {
    timeout?.let { handler.removeCallbacks(it) }
    timeout = null
    // Any reason other than "expired" is reported to JS as "cancelled"; declines never reach this
    // branch because they pass false.
    if (emitEnded) {
      IncomingCallStore.emit(
        JSONObject()
          .put("kind", "ended")
          .put("invitationId", call.invitationId)
          .put("reason", if (reason == "expired") "expired" else "cancelled"),
      )
    }
    // Tell the full-screen surface that this call has ended.
    sendBroadcast(
      Intent(ACTION_CALL_ENDED)
        .setPackage(packageName)
        .putExtra(IncomingCallPayload.EXTRA_INVITATION_ID, call.invitationId),
    )
    // Cleared before stopping, so a DECLINE or END that arrives later finds nothing ringing and
    // only stops.
    current = null
    stopSelfCleanly()
  }

  private fun stopSelfCleanly() {
    stopRinging()
    // STOP_FOREGROUND_REMOVE also takes down the call notification.
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  private fun startForegroundWith(call: IncomingCall) {
    ensureChannel()
    // On API 34 and above the service runs as a short service, which makes the system call
    // onTimeout if it outlives that type's limit.
    val type =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE
      } else {
        0
      }
    ServiceCompat.startForeground(
      this,
      NOTIFICATION_ID,
      buildNotification(call),
      type,
    )
  }

  /**
   * Exists only so that startForeground has something to show before an invalid START stops.
   */
  private fun placeholderCall() =
    IncomingCall(
      invitationId = "none",
      roomCode = "none",
      callerId = "",
      callerName = "",
      callerLanguage = "",
      expiresAtMs = System.currentTimeMillis(),
    )

  /**
   * A blank caller name falls back to the localized unknown-caller string.
   */
  private fun displayName(call: IncomingCall): String =
    call.callerName.ifBlank { getString(R.string.incoming_call_unknown_caller) }

  private fun buildNotification(call: IncomingCall): Notification {
    val name = displayName(call)
    // Request codes 1, 2 and 3 keep the three PendingIntents distinct; FLAG_UPDATE_CURRENT
    // refreshes their extras on each re-post.
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    val fullScreenPending =
      PendingIntent.getActivity(
        this,
        1,
        call.putInto(Intent(this, IncomingCallActivity::class.java)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        flags,
      )
    val accept =
      PendingIntent.getActivity(
        this,
        2,
        acceptIntent(this, call),
        flags,
      )
    val decline =
      PendingIntent.getService(
        this,
        3,
        declineIntent(this, call.invitationId),
        flags,
      )
    // CallStyle needs the caller as a Person.
    val caller = Person.Builder().setName(name).setImportant(true).build()
    // setOnlyAlertOnce keeps re-posts from repeated STARTs from alerting again, and
    // setTimeoutAfter removes the notification after MAX_RING_MS.
    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.sym_call_incoming)
      .setContentTitle(getString(R.string.incoming_call_title, name))
      .setContentText(getString(R.string.incoming_call_subtitle))
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setOngoing(true) // a call notification cannot be swiped away
      .setAutoCancel(false)
      .setOnlyAlertOnce(true)
      .setTimeoutAfter(IncomingCallPayload.MAX_RING_MS)
      .setContentIntent(fullScreenPending)
      .setFullScreenIntent(fullScreenPending, true)
      .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, decline, accept))
      .build()
  }

  /**
   * Runs on every start; re-creating an existing channel keeps the user's settings for it.
   */
  private fun ensureChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val channel =
      NotificationChannel(
        CHANNEL_ID,
        getString(R.string.incoming_call_channel_name),
        NotificationManager.IMPORTANCE_HIGH,
      )
    channel.description = getString(R.string.incoming_call_channel_description)
    channel.lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
    // The channel is silent so that the notification does not play a sound on top of
    // startRinging's ringtone.
    channel.setSound(null, null)
    channel.enableVibration(false) // sound & buzz are driven by startRinging()
    manager.createNotificationChannel(channel)
  }

  private fun startRinging() {
    val audio = getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // Normal mode gets ringtone and vibration, vibrate mode only vibration, silent mode nothing.
    val mode = audio.ringerMode
    // Ringtone only in normal mode; vibration in every mode but silent.
    if (mode == AudioManager.RINGER_MODE_NORMAL) {
      // A failure to look up or play the ringtone is swallowed, so the vibration below is still
      // attempted.
      runCatching {
        val attributes =
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        ringtone =
          RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
            ?.apply {
              audioAttributes = attributes
              // Looping is only available from API 28; below that the ringtone plays once.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
              play()
            }
      }
    }
    if (mode != AudioManager.RINGER_MODE_SILENT) {
      vibrator = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
      // No initial delay, 800 ms on, 700 ms off; repeat index 0 loops the whole 1.5 s cycle until
      // cancel.
      val pattern = longArrayOf(0L, 800L, 700L)
      runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0))
        } else {
          @Suppress("DEPRECATION")
          vibrator?.vibrate(pattern, 0)
        }
      }
    }
  }

  /**
   * Nulling the fields makes a second call a no-op; both stopSelfCleanly and onDestroy call this.
   */
  private fun stopRinging() {
    runCatching { ringtone?.stop() }
    ringtone = null
    runCatching { vibrator?.cancel() }
    vibrator = null
  }

  companion object {
    const val ACTION_START = "com.norlazo.audiodich.incomingcall.START"
    const val ACTION_DECLINE = "com.norlazo.audiodich.incomingcall.DECLINE"
    const val ACTION_END = "com.norlazo.audiodich.incomingcall.END"

    /** Broadcast fired when a ring ends; the full-screen surface listens. */
    const val ACTION_CALL_ENDED = "com.norlazo.audiodich.incomingcall.CALL_ENDED"

    private const val CHANNEL_ID = "audiodich_incoming_calls"
    /**
     * Shared by every startForeground call, so the service never shows more than one call
     * notification.
     */
    private const val NOTIFICATION_ID = 20130

    // True while a service instance exists in this process.
    @Volatile
    private var running = false

    fun start(context: Context, call: IncomingCall) {
      val intent =
        Intent(context, IncomingCallService::class.java)
          .setAction(ACTION_START)
      // startForegroundService requires a prompt startForeground call, which handleStart makes on
      // every path before it can stop.
      ContextCompat.startForegroundService(context, call.putInto(intent))
    }

    fun end(context: Context, invitationId: String?) {
      // Nothing to end when no service is running.
      if (!running) return
      val intent =
        Intent(context, IncomingCallService::class.java)
          .setAction(ACTION_END)
      invitationId?.let { intent.putExtra(IncomingCallPayload.EXTRA_INVITATION_ID, it) }
      // A plain startService is enough here because the service is already running in the
      // foreground.
      context.startService(intent)
    }

    /**
     * The accept intent: opens MainActivity with the invitation in the
     * EXTRA_* keys.
     */
    fun acceptIntent(context: Context, call: IncomingCall): Intent =
      call
        .putInto(Intent(IncomingCallStore.ACTION_ACCEPT))
        .setClassName(context.packageName, "${context.packageName}.MainActivity")
        .addFlags(
          Intent.FLAG_ACTIVITY_NEW_TASK or
            Intent.FLAG_ACTIVITY_SINGLE_TOP or
            Intent.FLAG_ACTIVITY_CLEAR_TOP,
        )

    /** The decline intent: sends DECLINE for [invitationId] to this service. */
    fun declineIntent(context: Context, invitationId: String): Intent =
      Intent(context, IncomingCallService::class.java)
        .setAction(ACTION_DECLINE)
        .putExtra(IncomingCallPayload.EXTRA_INVITATION_ID, invitationId)
  }
}
