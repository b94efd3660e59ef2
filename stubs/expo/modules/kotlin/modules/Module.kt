// Stand-in for Expo's module base class (expo-modules-core): the host hands each module its
// AppContext, reads its definition once, and events reach JavaScript under the module's name.
package expo.modules.kotlin.modules

import com.facebook.react.bridge.ReactContext
import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext
    internal set

  internal val definitionData by lazy { definition() }

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    (appContext.reactContext as? ReactContext)?.callJavaScript(definitionData.name, name, listOf(body))
  }
}
