// Stand-in for Expo's expo-modules-core SplashScreenManager (expo-splash-screen), which cannot be
// built with Maven: only the one member MainActivity calls. There is no native splash here, so
// registering an activity shows nothing.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) = Unit
}
