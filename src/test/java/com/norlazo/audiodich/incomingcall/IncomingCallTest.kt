/*
 * Tests the incoming-call path from a push message to the ringing service, the call screen and the
 * events sent to JavaScript. Pushes go through AudioDichMessagingService.onMessageReceived.
 * deliverServices then runs every start the app requested on IncomingCallService through a single
 * ServiceController, and sets any other started service aside for inspection. Events reach JS in
 * one of two ways: queued in IncomingCallStore and read back through getPendingEvents, or emitted
 * live as onIncomingCallEvent. The store is static, so it is drained and its foreground flag
 * cleared before each test.
 */
package com.norlazo.audiodich.incomingcall

import android.app.Activity
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import android.os.Vibrator
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import com.google.firebase.messaging.RemoteMessage
import com.norlazo.audiodich.MainActivity
import java.time.Duration
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.JsSide

@RunWith(RobolectricTestRunner::class)
class IncomingCallTest {
  /**
   * A getter, so every use reads the current Robolectric application, which is replaced for each
   * test.
   */
  private val app get() = RuntimeEnvironment.getApplication()
  private lateinit var js: JsSide
  private lateinit var module: IncomingCallModule
  /**
   * Null until the first start reaches IncomingCallService; notification() and isRinging() treat
   * null as no notification and not ringing.
   */
  private var ringing: ServiceController<IncomingCallService>? = null
  private val otherServices = mutableListOf<Intent>()
  /**
   * Each delivered start gets a new, increasing start id.
   */
  private var startId = 0
  private val caller = """{"id":"u1","displayName":"Ada","language":"de"}"""

  @Before
  fun setUp() {
    // Discards events queued by an earlier test, because the store outlives each test's JsSide.
    IncomingCallStore.drain()
    IncomingCallStore.appInForeground = false
    js = JsSide(app)
    module = js.module("IncomingCall")
  }

  @After
  fun tearDown() {
    // Destroys a service left running so that it does not carry over into the next test.
    ringing?.destroy()
  }

  private fun push(vararg data: Pair<String, String>) {
    val bundle = Bundle().apply { data.forEach { putString(it.first, it.second) } }
    // A fresh messaging service handles each push; the bundle's string pairs become the message
    // data.
    Robolectric.buildService(AudioDichMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(bundle))
    deliverServices()
  }

  /**
   * By default this is a valid invitation that expires 30 s from now with localSave set; name
   * replaces the caller name inside the caller JSON.
   */
  private fun invite(id: String = "inv-1", expiresAt: String = "${System.currentTimeMillis() + 30_000}", name: String = "Ada") =
    push("type" to "incoming_call", "invitationId" to id, "roomCode" to "room-1", "expiresAt" to expiresAt,
      "caller" to caller.replace("Ada", name), "localSave" to "true")

  /** Runs what the app started on IncomingCallService as the system does; other services are kept. */
  private fun deliverServices() {
    while (true) {
      // nextStartedService removes each intent as it returns it, so the loop ends once every
      // requested start has been consumed.
      val intent = shadowOf(app).nextStartedService ?: break
      if (intent.component?.className != IncomingCallService::class.java.name) {
        otherServices += intent
        continue
      }
      // Reusing the controller makes a later start another onStartCommand on the same service
      // instance, which repeatedStartKeepsTheCallerShown depends on.
      val controller = ringing ?: Robolectric.buildService(IncomingCallService::class.java, intent).create().also { ringing = it }
      controller.withIntent(intent).startCommand(0, ++startId)
    }
    // Idling the main looper runs posted work, such as broadcasts and handler callbacks, that the
    // starts queued.
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun pending(): List<JSONObject> {
    // Pending events arrive as one JSON array of JSON strings, so each element is parsed a second
    // time.
    val array = JSONArray(js.call { module.getPendingEvents(it) } as String)
    return (0 until array.length()).map { JSONObject(array.getString(it)) }
  }

  private fun live() = js.events("onIncomingCallEvent").map { JSONObject(it as String) }

  /**
   * Produces "kind/reason", with an empty reason when none is set, for example "incoming/" or
   * "ended/expired".
   */
  private fun kinds(events: List<JSONObject>) = events.map { it.getString("kind") + "/" + it.optString("reason") }

  private fun notification(): Notification? = ringing?.let { shadowOf(it.get()).lastForegroundNotification }

  /**
   * Ringing means a service exists and has not stopped itself.
   */
  private fun isRinging() = ringing?.let { !shadowOf(it.get()).isStoppedBySelf } == true

  private fun callIntent(expiresAt: Long = System.currentTimeMillis() + 30_000) =
    IncomingCall("inv-1", "room-1", "u1", "Ada", "de", expiresAt, localSave = true)

  @Test
  fun tokenRefreshQueuesATokenEvent() {
    Robolectric.buildService(AudioDichMessagingService::class.java).create().get().onNewToken("tok-1")
    val event = pending().single()
    // Before JS has read the pending events, a new token is queued with kind "token" and pushKind
    // "fcm".
    assertEquals(listOf("token", "fcm", "tok-1"), listOf(event["kind"], event["pushKind"], event["token"]))
  }

  @Test
  fun invitationRingsInTheForegroundUntilItExpires() {
    invite()
    val shown = notification()!!
    assertEquals(Notification.CATEGORY_CALL, shown.category)
    assertEquals(2, shown.actions.size)
    assertEquals(IncomingCallActivity::class.java.name, shadowOf(shown.fullScreenIntent).savedIntent.component!!.className)
    assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)

    // Advancing the main looper by 31 s passes the 30 s expiry, which ends the ring with reason
    // expired.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
    assertEquals(listOf("ended/expired"), kinds(pending()))
    assertFalse(isRinging())
  }

  @Test
  fun ringsAtMostSixtySecondsAndSilentModeDoesNotVibrate() {
    app.getSystemService(AudioManager::class.java)!!.ringerMode = AudioManager.RINGER_MODE_SILENT
    // An ISO-8601 expiry ten minutes ahead; silent ringer mode also means no vibration.
    invite(expiresAt = Instant.ofEpochMilli(System.currentTimeMillis() + 600_000).toString())
    assertFalse(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
    // The ring is still going at 59 s and has ended by 61 s, so the ring time is capped at 60 s
    // even though the expiry is later.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
    assertTrue(isRinging())
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    assertEquals(listOf("ended/expired"), kinds(pending()))
  }

  @Test
  fun expiredBadOrForegroundInvitationsDoNotRing() {
    // Four pushes, none of which may start the service. The first has an expiry given in seconds
    // that is 5 s in the past. The second has an id containing a space and "!". The third has room
    // code "ab" and no caller or expiry. The last is a valid invitation while the app is in the
    // foreground.
    invite(expiresAt = "${System.currentTimeMillis() / 1000 - 5}")
    invite(id = "bad id!")
    push("type" to "incoming_call", "invitationId" to "inv-2", "roomCode" to "ab")
    IncomingCallStore.appInForeground = true
    invite()
    assertNull(ringing)
  }

  @Test
  fun repeatedStartKeepsTheCallerShown() {
    invite()
    // The second invitation reaches the same service, but the notification title keeps the first
    // caller.
    invite(id = "inv-2", name = "Bob")
    assertEquals("Ada", notification()!!.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
  }

  @Test
  fun cancelPushesEndTheRing() {
    // Each of the three end types stops the ring and queues an ended event with reason cancelled.
    for (type in listOf("call_cancelled", "call_answered_elsewhere", "call_timeout")) {
      invite()
      push("type" to type, "invitationId" to "inv-1")
      assertFalse(isRinging())
      assertEquals(listOf("ended/cancelled"), kinds(pending()))
      ringing!!.destroy()
      // Clearing the controller lets the next invite build a fresh service.
      ringing = null
      IncomingCallStore.attach(js)
    }
  }

  @Test
  fun activityShowsTheCallAndClosesOnlyOnItsOwnEnd() {
    // putInto writes the call into the extras that the activity reads.
    val activity = Robolectric.buildActivity(IncomingCallActivity::class.java,
      callIntent().putInto(Intent(app, IncomingCallActivity::class.java))).setup().get()
    // Buttons are TextViews as well, so they are filtered out, which leaves only the label texts
    // in order.
    val texts = root(activity).children.filterIsInstance<TextView>().filter { it !is Button }.map { it.text.toString() }.toList()
    // The language "de" is shown upper-cased, and localSave adds the last line.
    assertEquals(listOf("Incoming AudioDich call", "Ada", "DE", "This call is saved on the caller's device"), texts)

    // A call-ended broadcast for a different invitation is ignored; only the matching id finishes
    // the activity.
    app.sendBroadcast(Intent(IncomingCallService.ACTION_CALL_ENDED).setPackage(app.packageName).putExtra("invitationId", "other"))
    shadowOf(Looper.getMainLooper()).idle()
    assertFalse(activity.isFinishing)
    app.sendBroadcast(Intent(IncomingCallService.ACTION_CALL_ENDED).setPackage(app.packageName).putExtra("invitationId", "inv-1"))
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun blankCallerShowsTheUnknownCallerText() {
    val activity = Robolectric.buildActivity(IncomingCallActivity::class.java,
      callIntent().copy(callerName = " ").putInto(Intent(app, IncomingCallActivity::class.java))).setup().get()
    assertTrue(shadowOf(activity.window.decorView.rootView).innerText().contains("Unknown caller"))
  }

  private fun root(activity: Activity) = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout

  /**
   * The buttons are the children of the layout's last row; as used below, index 0 declines and
   * index 1 accepts.
   */
  private fun buttons(activity: Activity): List<Button> =
    root(activity).let { it.getChildAt(it.childCount - 1) as LinearLayout }.children.map { it as Button }.toList()

  @Test
  fun acceptOpensMainActivityAndTheModuleAnswersOnce() {
    invite()
    // Opens the call screen with the same intent that the notification's full-screen intent
    // carries.
    val activity = Robolectric.buildActivity(IncomingCallActivity::class.java, shadowOf(notification()!!.fullScreenIntent).savedIntent).setup().get()
    buttons(activity)[1].performClick()
    val accept = shadowOf(activity).nextStartedActivity
    assertEquals(MainActivity::class.java.name, accept.component!!.className)
    assertEquals(IncomingCallStore.ACTION_ACCEPT, accept.action)

    val main = Robolectric.buildActivity(Activity::class.java, accept).get()
    // Resuming twice with the same accept intent must still give exactly one answer event after
    // the incoming one, and the ring must stop.
    js.onHostResume(main)
    deliverServices()
    js.onHostResume(main)
    assertEquals(listOf("incoming/", "answer/"), kinds(pending()))
    assertFalse(isRinging())
  }

  @Test
  fun declineWhileJsListensEmitsIncomingThenDecline() {
    // Reading the pending queue first means the events below are emitted live instead of queued.
    pending()
    invite()
    val activity = Robolectric.buildActivity(IncomingCallActivity::class.java, shadowOf(notification()!!.fullScreenIntent).savedIntent).setup().get()
    buttons(activity)[0].performClick()
    deliverServices()
    assertEquals(listOf("incoming/", "decline/"), kinds(live()))
    // While JS is listening, a decline starts no other service.
    assertTrue(otherServices.isEmpty())
  }

  @Test
  fun declineWithoutJsStartsTheHeadlessTask() {
    invite()
    // No listener is attached, so the decline is handed to IncomingCallDeclineService and nothing
    // is queued.
    app.startService(IncomingCallService.declineIntent(app, "inv-1"))
    deliverServices()
    val intent = otherServices.single()
    assertEquals(IncomingCallDeclineService::class.java.name, intent.component!!.className)
    val service = Robolectric.buildService(IncomingCallDeclineService::class.java, intent).get()
    // getTaskConfig is called by reflection, and mTaskKey is read from its result, to check the
    // headless task name.
    val config = IncomingCallDeclineService::class.java.getDeclaredMethod("getTaskConfig", Intent::class.java).invoke(service, intent)!!
    assertEquals("AudioDichDeclineCall", config.javaClass.getDeclaredField("mTaskKey").apply { isAccessible = true }.get(config))
    assertTrue(kinds(pending()).isEmpty())
  }

  @Test
  fun pendingEventsKeepTheLastTwentyThenGoLive() {
    // 25 tokens are queued and only the last 20 (t5 to t24) are kept.
    repeat(25) { Robolectric.buildService(AudioDichMessagingService::class.java).create().get().onNewToken("t$it") }
    assertEquals((5 until 25).map { "t$it" }, pending().map { it.getString("token") })
    // Once pending() has been read, new events are emitted live.
    Robolectric.buildService(AudioDichMessagingService::class.java).create().get().onNewToken("live")
    assertEquals("live", live().single().getString("token"))
  }

  @Test
  fun foregroundEndsTheRingAndBlocksNewOnes() {
    invite()
    // Marking the app as in the foreground ends the current ring, and the invite that follows
    // starts no service.
    module.setAppForeground(true)
    deliverServices()
    assertFalse(isRinging())
    ringing!!.destroy()
    ringing = null
    invite()
    assertNull(ringing)
  }

  @Test
  fun endCallEndsOnlyThatInvitation() {
    invite()
    // endCall for a different invitation id leaves this ring running.
    module.endCall("other", "hangup")
    deliverServices()
    assertTrue(isRinging())
    module.endCall("inv-1", "hangup")
    deliverServices()
    assertFalse(isRinging())
  }

  @Test
  fun fcmTokenSettlesNullWithoutFirebase() {
    // No Firebase app is set up in this environment, so the token request settles with null rather
    // than rejecting.
    assertNull(js.call { module.getFcmToken(it) })
  }

  @Test
  fun payloadRules() {
    // A fixed clock makes the expiry arithmetic exact.
    val now = 1_700_000_000_000L
    fun parse(vararg data: Pair<String, String>) =
      IncomingCallPayload.parse(mapOf("type" to "incoming_call", "invitationId" to "inv-1", "roomCode" to "room-1") + data, now)
    // An id over 100 characters or a room code containing "/" rejects the whole payload, whereas a
    // bad caller only blanks the caller fields.
    assertNull(parse("invitationId" to "x".repeat(101)))
    assertNull(parse("roomCode" to "r/1"))
    assertEquals("", parse("caller" to "{not json").let { it!!.callerName + it.callerId })
    assertEquals("", parse("caller" to """{"id":"bad id"}""")!!.callerId)
    // An expiry an hour ahead is capped to now + 60,000 ms.
    assertEquals(now + 60_000, parse("expiresAt" to "${now + 3_600_000}")!!.expiresAtMs)
    // expiresAt accepts seconds (here (now - 1000) / 1000 gives now - 1000), milliseconds and ISO
    // instants; anything else falls back to DEFAULT_RING_MS from now.
    assertEquals(now - 1000, IncomingCallPayload.parseExpiresAt("${(now - 1000) / 1000}", now))
    assertEquals(now + 5000, IncomingCallPayload.parseExpiresAt("${now + 5000}", now))
    assertEquals(now + 2000, IncomingCallPayload.parseExpiresAt(Instant.ofEpochMilli(now + 2000).toString(), now))
    assertEquals(now + IncomingCallPayload.DEFAULT_RING_MS, IncomingCallPayload.parseExpiresAt("tomorrow", now))
    // endedInvitation returns null for an invalid id and for a type that is not an end type.
    assertNull(IncomingCallPayload.endedInvitation(mapOf("type" to "call_cancelled", "invitationId" to "bad id")))
    assertNull(IncomingCallPayload.endedInvitation(mapOf("type" to "call_started", "invitationId" to "inv-1")))
  }
}
