package com.norlazo.audiodich

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.JsSide

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun applicationFromManifestListsTheFourModules() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    assertEquals(
      setOf("IncomingCall", "FolderSave", "MicAudioStream", "SystemAudioTranslator"),
      JsSide(app).modules.keys,
    )
  }
}
