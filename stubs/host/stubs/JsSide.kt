// Stand-in for React Native's JavaScript side, which runs in Hermes and is not on the JVM: a React
// context over the real application whose JS module records every emitted event and whose queues
// run work at once. It builds the modules from the app's own package list and calls their methods
// as JS would, waiting for each promise while the main looper runs.
package stubs

import android.app.Application
import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.queue.MessageQueueThread
import com.facebook.react.bridge.queue.ReactQueueConfiguration
import com.facebook.react.shell.MainReactPackage
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

class JsSide(val app: Application) : BridgeReactContext(app) {
  /** Every event the native side emitted, in order: name to payload. */
  val events = CopyOnWriteArrayList<Pair<String, Any?>>()

  init {
    val inline = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MessageQueueThread::class.java)) { _, method, args ->
      when (method.name) {
        "runOnQueue" -> { (args[0] as Runnable).run(); true }
        "isOnThread", "isIdle" -> true
        else -> null
      }
    } as MessageQueueThread
    initializeMessageQueueThreads(object : ReactQueueConfiguration {
      override fun getUIQueueThread() = inline
      override fun getNativeModulesQueueThread() = inline
      override fun getJSQueueThread() = inline
      override fun destroy() = Unit
    })
  }

  override fun <T : JavaScriptModule> getJSModule(type: Class<T>): T =
    type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
      if (method.name == "emit") events += args[0] as String to args.getOrNull(1)
      null
    })

  override fun hasActiveReactInstance() = true

  /** The packages the app's ReactNativeHost lists, as React Native reads them. */
  val packages: List<ReactPackage> by lazy {
    val host = (app as ReactApplication).reactNativeHost
    @Suppress("UNCHECKED_CAST")
    ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }.invoke(host) as List<ReactPackage>
  }

  /** The app's own modules by name (React Native's main package is left to React Native). */
  val modules: Map<String, NativeModule> by lazy {
    packages.filterNot { it is MainReactPackage }.flatMap { it.createNativeModules(this) }.associateBy { it.name }
  }

  @Suppress("UNCHECKED_CAST")
  fun <T : NativeModule> module(name: String): T = modules.getValue(name) as T

  fun events(name: String): List<Any?> = events.filter { it.first == name }.map { it.second }

  /** Calls a promise method as JS does and waits for it: the resolved value, or a [Rejection]. */
  fun call(block: (Promise) -> Unit): Any? {
    val answer = Answer()
    block(answer)
    return answer.await()
  }

  /** Runs the main looper until [condition] holds, for at most ten seconds. */
  fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
      check(System.currentTimeMillis() < deadline) { "timed out" }
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
  }

  inner class Answer : Promise {
    @Volatile private var done = false
    @Volatile private var value: Any? = null

    fun await(): Any? {
      waitFor { done }
      return value
    }

    override fun resolve(value: Any?) = settle(value)
    override fun reject(code: String, message: String?) = settle(Rejection(code, message))
    override fun reject(code: String, throwable: Throwable?) = settle(Rejection(code, throwable?.message))
    override fun reject(code: String, message: String?, throwable: Throwable?) = settle(Rejection(code, message))
    override fun reject(throwable: Throwable) = settle(Rejection("", throwable.message))
    override fun reject(throwable: Throwable, userInfo: WritableMap) = settle(Rejection("", throwable.message))
    override fun reject(code: String, userInfo: WritableMap) = settle(Rejection(code, null))
    override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = settle(Rejection(code, throwable?.message))
    override fun reject(code: String, message: String?, userInfo: WritableMap) = settle(Rejection(code, message))
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) =
      settle(Rejection(code.orEmpty(), message))
    @Deprecated("React Native's own deprecation") override fun reject(message: String) = settle(Rejection("", message))

    private fun settle(result: Any?) {
      check(!done) { "promise settled twice" }
      value = result
      done = true
    }
  }
}

/** What a rejected promise gives JS: its code and message. */
data class Rejection(val code: String, val message: String?)
