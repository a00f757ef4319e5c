/*
 * Holds the native strings shown to the user. A map from JS passed to update replaces the whole
 * table at once. text looks keys up there and falls back to the built-in English table when a key
 * is missing or blank. The "locale" entry in that same map controls how the {minutes} placeholder
 * is formatted. Until update runs, every lookup returns English.
 */
package com.norlazo.audiodich.systemaudio

import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import java.text.NumberFormat
import java.util.Locale

object SystemAudioNativeStrings {
  /**
   * Fallback table; a key missing from both this table and the supplied values yields an empty
   * string.
   */
  private val english =
    mapOf(
      "notificationTitle" to "AudioDich video translator",
      "stopAction" to "Stop",
      "channelName" to "AudioDich system audio",
      "channelDescription" to "Foreground service for realtime translation over video and media apps",
      "permissionWaiting" to "Waiting for Android system capture permission",
      "permissionGranted" to "System audio capture permission granted",
      "permissionDenied" to "System audio capture permission denied",
      "startingSystem" to "Starting system audio capture",
      "startingMicrophone" to "Starting microphone fallback",
      "preparingSystem" to "Preparing system audio translation",
      "preparingMicrophone" to "Preparing microphone translation",
      "connecting" to "Connecting to realtime translation",
      "runningSystem" to "Translating device audio",
      "runningMicrophone" to "Translating from the microphone",
      "noAudioSystem" to "No capturable audio detected. DRM apps may require microphone mode.",
      "noAudioMicrophone" to "No audio detected from the microphone. Play through the device speaker.",
      "quotaLow" to "Quota running low: about {minutes} min left. Open AudioDich to top up; translation keeps going.",
      "quotaExhausted" to "Quota used up. Open AudioDich to top up more time.",
      "quotaRecovered" to "Quota updated; translation continues normally.",
      "sessionConflict" to "Another transcription session is active. Choose how to continue in AudioDich.",
      "runningOverApp" to "Translating over another app",
      "stopped" to "Translation stopped",
      "overlayConnecting" to "AudioDich is connecting...",
      "overlayListening" to "AudioDich is listening to the audio...",
      "overlayWaiting" to "AudioDich is waiting for the translation...",
      "overlayClose" to "Stop translating and close AudioDich",
    )

  /**
   * The map is replaced wholesale and never mutated, so readers on other threads see either the
   * old map or the new one.
   */
  @Volatile private var values: Map<String, String> = emptyMap()
  @Volatile private var locale: Locale = Locale.ENGLISH

  fun update(map: ReadableMap) {
    val next = HashMap<String, String>()
    val iterator = map.keySetIterator()
    while (iterator.hasNextKey()) {
      val key = iterator.nextKey()
      // Entries that are not strings, such as numbers or nested maps, are dropped.
      if (map.getType(key) == ReadableType.String) {
        map.getString(key)?.let { next[key] = it }
      }
    }
    values = next
    // A missing or blank "locale" entry falls back to "en".
    locale = Locale.forLanguageTag(next["locale"].orEmpty().ifBlank { "en" })
  }

  fun text(key: String, minutes: Int? = null): String {
    // A blank supplied value counts as missing, so an empty translation cannot hide the English
    // text.
    val base = values[key]?.takeIf { it.isNotBlank() } ?: english[key].orEmpty()
    if (minutes == null) return base
    // Example: minutes 1500 makes "{minutes}" into "1.500" under locale "de" and "1,500" under
    // English.
    return base.replace("{minutes}", NumberFormat.getIntegerInstance(locale).format(minutes))
  }
}
