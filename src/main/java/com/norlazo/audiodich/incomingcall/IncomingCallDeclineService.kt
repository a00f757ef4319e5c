package com.norlazo.audiodich.incomingcall

import android.content.Intent
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig

/**
 * Headless JS task that forwards a ring-surface decline to JavaScript: runs the registered
 * `AudioDichDeclineCall` task with the invitation id.
 */
class IncomingCallDeclineService : HeadlessJsTaskService() {
  override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? {
    // Without an invitation id no config is returned, so no task runs.
    val invitationId = intent?.getStringExtra(IncomingCallPayload.EXTRA_INVITATION_ID) ?: return null
    val data = Arguments.createMap().apply { putString("invitationId", invitationId) }
    // The task gets 20 seconds, and true lets it run while the app is in the foreground.
    return HeadlessJsTaskConfig("AudioDichDeclineCall", data, 20_000, true)
  }
}
