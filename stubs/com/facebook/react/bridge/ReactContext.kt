// Stand-in for React Native's bridge context (react-android): ReactContext, ReactApplicationContext,
// JavaScriptModule, LifecycleEventListener and NativeModule. A context belongs to one React
// instance: calls into JavaScript modules reach that instance's JavaScript side, and the host's
// activity lifecycle reaches the native modules' listeners.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.ReactInstanceManager
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArraySet

interface JavaScriptModule

interface NativeModule {
  fun invalidate() {}
}

interface LifecycleEventListener {
  fun onHostResume()

  fun onHostPause()
}

open class ReactContext(base: Context) : ContextWrapper(base) {
  internal var instanceManager: ReactInstanceManager? = null
  private val lifecycleListeners = CopyOnWriteArraySet<LifecycleEventListener>()

  var currentActivity: Activity? = null
    internal set

  fun hasActiveReactInstance(): Boolean = instanceManager != null

  fun <T : JavaScriptModule> getJSModule(type: Class<T>): T =
    type.cast(
      Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
        callJavaScript(type.simpleName, method.name, args?.toList() ?: emptyList())
        null
      },
    )

  /** Delivers one call to JavaScript; dropped once the React instance is gone. */
  fun callJavaScript(module: String, method: String, args: List<Any?>) {
    instanceManager?.javaScript?.invoke(module, method, args)
  }

  fun getNativeModule(name: String): NativeModule? = instanceManager?.nativeModule(name)

  fun addLifecycleEventListener(listener: LifecycleEventListener) {
    lifecycleListeners.add(listener)
  }

  internal fun onHostResume(activity: Activity) {
    currentActivity = activity
    lifecycleListeners.forEach { it.onHostResume() }
  }

  internal fun onHostPause() {
    lifecycleListeners.forEach { it.onHostPause() }
  }

  internal fun detach() {
    instanceManager = null
    currentActivity = null
  }
}

class ReactApplicationContext(context: Context) : ReactContext(context)
