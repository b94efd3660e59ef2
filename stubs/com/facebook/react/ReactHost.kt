// Stand-in for React Native's host (react-android): ReactApplication, ReactHost, ReactNativeHost,
// ReactInstanceManager, ReactInstanceEventListener and T_2, the base of a package. One manager runs
// the app's React instance: it has no context until started, then creates one on the main thread,
// serves the packages' native modules by the names their module infos give (eager ones at once,
// the rest when first asked for), follows the app's activities for the context, and tells the
// listeners. JavaScript's side is what the host puts in [ReactInstanceManager.javaScript].
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import java.util.concurrent.CopyOnWriteArrayList

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
  val reactHost: ReactHost?
}

interface ReactInstanceEventListener {
  fun onReactContextInitialized(context: ReactContext)
}

interface ReactHost {
  val currentReactContext: ReactContext?

  fun addReactInstanceEventListener(listener: ReactInstanceEventListener)

  fun removeReactInstanceEventListener(listener: ReactInstanceEventListener)

  fun start()
}

abstract class T_2 {
  abstract fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule?

  abstract fun getReactModuleInfoProvider(): y7.a_2
}

open class ReactNativeHost(application: Application, packages: List<T_2>) {
  val reactInstanceManager = ReactInstanceManager(application, packages)
}

class ReactInstanceManager internal constructor(
  private val application: Application,
  private val packages: List<T_2>,
) : ReactHost {
  /** JavaScript's side: receives each call into JavaScript as module, method and arguments. */
  var javaScript: ((String, String, List<Any?>) -> Unit)? = null

  override var currentReactContext: ReactContext? = null
    private set

  private val listeners = CopyOnWriteArrayList<ReactInstanceEventListener>()
  private val modules = LinkedHashMap<String, NativeModule>()
  private var resumedActivity: Activity? = null
  private var starting = false

  init {
    application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
      override fun onActivityResumed(activity: Activity) {
        resumedActivity = activity
        currentReactContext?.onHostResume(activity)
      }

      override fun onActivityPaused(activity: Activity) {
        resumedActivity = null
        currentReactContext?.onHostPause()
      }

      override fun onActivityCreated(activity: Activity, state: Bundle?) {}
      override fun onActivityStarted(activity: Activity) {}
      override fun onActivityStopped(activity: Activity) {}
      override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
      override fun onActivityDestroyed(activity: Activity) {}
    })
  }

  override fun addReactInstanceEventListener(listener: ReactInstanceEventListener) {
    listeners.add(listener)
  }

  override fun removeReactInstanceEventListener(listener: ReactInstanceEventListener) {
    listeners.remove(listener)
  }

  override fun start() = createReactContextInBackground()

  fun createReactContextInBackground() {
    if (starting || currentReactContext != null) return
    starting = true
    Handler(Looper.getMainLooper()).post {
      starting = false
      val context = ReactApplicationContext(application).also { it.instanceManager = this }
      currentReactContext = context
      moduleInfos().filter { it.second.needsEagerInit }.forEach { nativeModule(it.second.name) }
      resumedActivity?.let(context::onHostResume)
      listeners.forEach { it.onReactContextInitialized(context) }
    }
  }

  fun destroy() {
    modules.values.forEach { it.invalidate() }
    modules.clear()
    currentReactContext?.detach()
    currentReactContext = null
  }

  internal fun nativeModule(name: String): NativeModule? {
    val context = currentReactContext as? ReactApplicationContext ?: return null
    modules[name]?.let { return it }
    val (owner, info) = moduleInfos().firstOrNull { it.second.name == name } ?: return null
    return owner.getModule(info.name, context)?.also { modules[name] = it }
  }

  private fun moduleInfos() =
    packages.flatMap { owner -> owner.getReactModuleInfoProvider().getReactModuleInfos().values.map { owner to it } }
}
