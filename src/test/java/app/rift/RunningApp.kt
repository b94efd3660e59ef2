package app.rift

import android.os.Looper
import com.facebook.react.bridge.ReactContext
import expo.modules.ExpoModulesPackage
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** One call into JavaScript: "Module.method" and its arguments. */
data class JsCall(val name: String, val args: List<Any?>)

/** A JavaScript call's outcome, once settled. */
class Call : Promise {
  var settled = false
  var value: Any? = null
  var error: String? = null

  override fun resolve(value: Any?) {
    settled = true
    this.value = value
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    settled = true
    error = message
  }
}

/**
 * The app as the host starts it: MainApplication, MainActivity resumed and React running, with
 * every call into JavaScript kept in [js].
 */
class RunningApp {
  val app = RuntimeEnvironment.getApplication() as MainApplication
  val manager = app.reactNativeHost.reactInstanceManager
  val js = mutableListOf<JsCall>()

  init {
    manager.javaScript = { module, method, args -> synchronized(js) { js += JsCall("$module.$method", args) } }
  }

  val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }

  val context: ReactContext
    get() = manager.currentReactContext!!

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** Starts a JavaScript call by module and function name; it may settle later. */
  fun start(module: String, function: String, vararg args: Any?): Call =
    Call().also { (context.getNativeModule(ExpoModulesPackage.NAME) as AppContext).call(module, function, args.toList(), it) }.also { idle() }

  /** A call's result; a rejection fails the test. */
  fun call(module: String, function: String, vararg args: Any?): Any? {
    val call = start(module, function, *args)
    check(call.settled && call.error == null) { "$module.$function: ${call.error ?: "not settled"}" }
    return call.value
  }

  /** The rejection message of a call that must fail. */
  fun rejection(module: String, function: String, vararg args: Any?): String? = start(module, function, *args).error

  fun sent(name: String): List<List<Any?>> = synchronized(js) { js.filter { it.name == name }.map { it.args } }
}
