// Stand-in for React Native's native half: SoLoader.init unpacks and loads the app's .so files,
// which do not exist on the JVM (it throws under Robolectric). This shadow makes init a no-op so
// MainApplication.onCreate runs.
package stubs

import android.content.Context
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SoLoader::class)
object ShadowSoLoader {
  @JvmStatic @Implementation
  fun init(context: Context, flags: Int) = Unit

  @JvmStatic @Implementation
  fun init(context: Context, nativeExopackage: Boolean) = Unit

  @JvmStatic @Implementation
  fun init(context: Context, mapping: ExternalSoMapping) = Unit
}
