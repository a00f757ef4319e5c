/*
 * Checks that the manifest wires the app together as expected under Robolectric. The application
 * object exposes exactly four named bridge modules, and both the launcher intent and the
 * call-accept intent resolve to MainActivity.
 */
package com.norlazo.audiodich

import org.robolectric.RuntimeEnvironment
import android.content.Intent
import com.norlazo.audiodich.incomingcall.IncomingCall
import com.norlazo.audiodich.incomingcall.IncomingCallService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.JsSide

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun applicationFromManifestListsTheFourModules() {
    // The cast fails unless the manifest declares MainApplication as the application class.
    val app = RuntimeEnvironment.getApplication() as MainApplication
    assertEquals(
      setOf("IncomingCall", "FolderSave", "MicAudioStream", "SystemAudioTranslator"),
      JsSide(app).modules.keys,
    )
  }

  @Test
  fun mainActivityIsTheLauncherAndTheAcceptTarget() {
    val app = RuntimeEnvironment.getApplication()
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
    // Empty caller fields and a zero expiry are enough here, because only the intent's routing is
    // checked.
    val accept = IncomingCallService.acceptIntent(app, IncomingCall("inv-1", "room-1", "", "", "", 0))
    for (intent in listOf(launcher, accept)) {
      // resolveActivity returns null when nothing matches, so the `!!` turns a missing intent
      // filter into a test failure.
      assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
    }
  }
}
