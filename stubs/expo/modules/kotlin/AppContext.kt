// Stand-in for Expo's AppContext (expo-modules-core): one per React instance. It creates the app's
// modules, finds their functions by module and function name as JavaScript does, and passes the
// host's lifecycle on to their hooks.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder

class AppContext(
  private val context: ReactApplicationContext,
  moduleClasses: List<Class<out Module>>,
) : NativeModule, LifecycleEventListener {
  val reactContext: Context?
    get() = context

  val currentActivity: Activity?
    get() = context.currentActivity

  val modules: Map<String, Module> =
    moduleClasses
      .map { type -> type.getDeclaredConstructor().newInstance().also { it.appContext = this } }
      .associateBy { it.definitionData.name }

  init {
    context.addLifecycleEventListener(this)
  }

  fun call(module: String, function: String, args: List<Any?>, promise: Promise) {
    val target = modules[module]?.definitionData?.functions?.get(function)
      ?: return promise.reject("ERR_NOT_FOUND", "$module.$function is not a function", null)
    target.call(args, promise)
  }

  private fun emit(event: String) {
    modules.values.forEach { module -> module.definitionData.hooks[event]?.forEach { it() } }
  }

  override fun onHostResume() = emit(ModuleDefinitionBuilder.FOREGROUND)

  override fun onHostPause() = emit(ModuleDefinitionBuilder.BACKGROUND)

  override fun invalidate() = emit(ModuleDefinitionBuilder.DESTROY)
}
