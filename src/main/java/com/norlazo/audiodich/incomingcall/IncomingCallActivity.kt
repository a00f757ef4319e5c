/*
 * Builds the lock-screen ringing UI for one call, read from its launching Intent by
 * IncomingCallPayload.fromIntent. If that read fails, the activity finishes before anything is
 * registered or drawn. Otherwise it records the invitation id, listens for the non-exported
 * IncomingCallService.ACTION_CALL_ENDED broadcast, and builds its view tree in code rather than
 * from a layout. Both buttons hand the call to IncomingCallService, through the decline service or
 * the accept activity, and then finish. onDestroy unregisters the receiver and tolerates the case
 * where it was never registered.
 */
package com.norlazo.audiodich.incomingcall

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.norlazo.audiodich.R
import java.util.Locale

/**
 * The native full-screen incoming-call surface: caller identity plus large decline and
 * accept targets. It appears over the lock screen, turns the screen on, and closes itself
 * when a call-ended broadcast arrives for its invitation.
 *
 * Accept starts the accept intent; decline starts the decline service.
 */
internal class IncomingCallActivity : Activity() {
  /**
   * Stays null until a readable call is parsed in onCreate, and the receiver is registered only
   * after that.
   */
  private var invitationId: String? = null

  private val callEnded = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      // A broadcast whose invitation id is missing or belongs to another invitation leaves this
      // screen open.
      if (intent?.getStringExtra(IncomingCallPayload.EXTRA_INVITATION_ID) == invitationId) finish()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // On API 27 and later the activity methods are used, and older releases fall back to the
    // equivalent window flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true)
      setTurnScreenOn(true)
    } else {
      @Suppress("DEPRECATION")
      window.addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
      )
    }
    // Applies on every API level, so the screen does not time out while the call is ringing.
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    val call = IncomingCallPayload.fromIntent(intent, System.currentTimeMillis())
    // Finishing here skips receiver registration, which is why onDestroy wraps unregisterReceiver
    // in a try.
    if (call == null) {
      finish()
      return
    }
    invitationId = call.invitationId
    ContextCompat.registerReceiver(
      this,
      callEnded,
      IntentFilter(IncomingCallService.ACTION_CALL_ENDED),
      ContextCompat.RECEIVER_NOT_EXPORTED,
    )

    // Blank names, including whitespace-only ones, fall back to the localized unknown-caller
    // string.
    val callerName = call.callerName.ifBlank { getString(R.string.incoming_call_unknown_caller) }
    val root = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      setBackgroundColor(Color.parseColor("#0B1727"))
      setPadding(dp(32), dp(48), dp(32), dp(64))
    }
    root.addView(TextView(this).apply {
      text = getString(R.string.incoming_call_subtitle)
      setTextColor(Color.parseColor("#94A3B8"))
      textSize = 16f
      gravity = Gravity.CENTER
    })
    root.addView(TextView(this).apply {
      text = callerName
      setTextColor(Color.WHITE)
      textSize = 32f
      gravity = Gravity.CENTER
      setPadding(0, dp(16), 0, dp(8))
    })
    // Locale.ROOT makes the uppercasing independent of the device locale. Without it, a Turkish
    // locale would turn "i" into a dotted capital.
    if (call.callerLanguage.isNotBlank()) {
      root.addView(TextView(this).apply {
        text = call.callerLanguage.uppercase(Locale.ROOT)
        setTextColor(Color.parseColor("#94A3B8"))
        textSize = 14f
        gravity = Gravity.CENTER
      })
    }
    if (call.localSave) {
      root.addView(TextView(this).apply {
        text = getString(R.string.incoming_call_saved_on_caller_device)
        setTextColor(Color.parseColor("#94A3B8"))
        textSize = 14f
        gravity = Gravity.CENTER
        setPadding(0, dp(16), 0, 0)
      })
    }

    val actions = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER
      setPadding(0, dp(72), 0, 0)
    }
    // The click handlers capture call, so the intents are built from the parsed values even while
    // the activity is finishing.
    actions.addView(actionButton(getString(R.string.incoming_call_decline), "#DC2626") {
      startService(IncomingCallService.declineIntent(this, call.invitationId))
      finish()
    })
    actions.addView(actionButton(getString(R.string.incoming_call_accept), "#16A34A") {
      startActivity(IncomingCallService.acceptIntent(this, call))
      finish()
    })
    root.addView(actions)
    setContentView(root)
  }

  override fun onDestroy() {
    try {
      unregisterReceiver(callEnded)
    } catch (_: Exception) {
      // Never registered when the call could not be read.
    }
    super.onDestroy()
  }

  /**
   * Converts density-independent units to pixels and truncates toward zero. At density 2.0, dp(32)
   * gives 64 px. At 1.5, dp(5) gives 7.5, which becomes 7.
   */
  private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

  private fun actionButton(label: String, color: String, onClick: () -> Unit): Button =
    Button(this).apply {
      text = label
      setTextColor(Color.WHITE)
      textSize = 18f
      isAllCaps = false
      background = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = dp(32).toFloat()
        setColor(Color.parseColor(color))
      }
      // A width of 0 with weight 1f makes both buttons share the row equally, with 8 dp of margin
      // on each side.
      layoutParams = LinearLayout.LayoutParams(0, dp(64), 1f).apply {
        setMargins(dp(8), 0, dp(8), 0)
      }
      setOnClickListener { onClick() }
    }
}
