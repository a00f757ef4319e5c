// Stand-in for React Native's native half: Arguments.createMap/createArray load React Native's JNI
// library, which does not exist on the JVM. This Robolectric shadow hands out the Java-only
// containers that ship in the same jar.
package stubs

import android.os.Bundle
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Arguments::class)
object ShadowArguments {
  @JvmStatic @Implementation
  fun createMap(): WritableMap = JavaOnlyMap()

  @JvmStatic @Implementation
  fun createArray(): WritableArray = JavaOnlyArray()

  @JvmStatic @Implementation
  fun fromBundle(bundle: Bundle): WritableMap =
    JavaOnlyMap().apply { bundle.keySet().forEach { key -> putString(key, bundle.get(key)?.toString()) } }
}
