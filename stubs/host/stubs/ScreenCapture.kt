// Stand-in for the device's screen-capture service: the system's answer to the MediaProjection
// consent request (a result Intent carrying the projection's binder, from which the real
// MediaProjectionManager builds the real MediaProjection), and the device's audio policy behind
// playback capture, which Robolectric lacks: a playback-capture AudioRecord reads the remote
// submix, fed like any AudioRecord by Robolectric's ShadowAudioRecord source.
package stubs

import android.content.Intent
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.os.Binder
import android.os.Bundle
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

class ScreenCapture {
  private val callbacks = mutableListOf<IMediaProjectionCallback>()
  private val binder = Binder()
  private val projection = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, method, args ->
    when (method.name) {
      "asBinder" -> binder
      "start", "registerCallback" -> { callbacks += args[0] as IMediaProjectionCallback; null }
      "unregisterCallback" -> { callbacks -= args[0] as IMediaProjectionCallback; null }
      "stop" -> { callbacks.toList().forEach { it.onStop() }; null }
      "applyVirtualDisplayFlags" -> args[0]
      "getTaskId" -> -1
      else -> if (method.returnType == Boolean::class.javaPrimitiveType) true else null
    }
  } as IMediaProjection

  init {
    binder.attachInterface(projection, "android.media.projection.IMediaProjection")
  }

  /** The data of a RESULT_OK answer to the consent request. */
  fun consent(): Intent = Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder) })

  /** The system ending the projection, as when the user stops casting. */
  fun end() = projection.stop()
}

@Implements(AudioRecord.Builder::class)
class ShadowPlaybackCapture {
  @RealObject private lateinit var builder: AudioRecord.Builder

  @Implementation
  protected fun buildAudioPlaybackCaptureRecord(): AudioRecord {
    val format = ReflectionHelpers.getField<AudioFormat>(builder, "mFormat")
    return AudioRecord(MediaRecorder.AudioSource.REMOTE_SUBMIX, format.sampleRate, format.channelMask, format.encoding,
      ReflectionHelpers.getField<Int>(builder, "mBufferSizeInBytes"))
  }
}
