package example

import com.facebook.react.bridge.Promise
import com.norlazo.audiodich.MainApplication
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.JsSide

/**
 * Starts the app as Android does (MainApplication from the manifest, under Robolectric), plays the
 * JavaScript side over it, calls one method of each of the app's modules and prints the answers.
 * Run: mvn -q test -Dtest=AppExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class AppExample {
  @Test
  fun run() {
    val js = JsSide(RuntimeEnvironment.getApplication() as MainApplication)
    fun show(module: String, method: String, vararg args: Any?) {
      val target = js.modules.getValue(module)
      val call = target.javaClass.methods.first { it.name == method }
      println("$module.$method(${args.joinToString()}) -> " + js.call { call.invoke(target, *args, it as Promise) })
    }
    println("modules: ${js.modules.keys}")
    show("IncomingCall", "getPendingEvents")
    show("FolderSave", "inspectFolder", "content://com.example.documents/tree/primary%3AMusic")
    show("MicAudioStream", "getState")
    show("SystemAudioTranslator", "getState")
    println("events: ${js.events}")
  }
}
