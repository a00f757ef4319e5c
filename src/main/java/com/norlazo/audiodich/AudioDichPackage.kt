package com.norlazo.audiodich

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.norlazo.audiodich.foldersave.FolderSaveModule
import com.norlazo.audiodich.incomingcall.IncomingCallModule
import com.norlazo.audiodich.micaudio.MicAudioStreamModule
import com.norlazo.audiodich.systemaudio.SystemAudioTranslatorModule

/** The app's own native modules: IncomingCall, FolderSave, MicAudioStream, SystemAudioTranslator. */
class AudioDichPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(
      IncomingCallModule(reactContext),
      FolderSaveModule(reactContext),
      MicAudioStreamModule(reactContext),
      SystemAudioTranslatorModule(reactContext),
    )

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
