// Stand-in for Expo's React Native package (expo-modules-core): serves the app's Expo modules to
// the React Native host as one native module, the AppContext, created with each React instance.
package expo.modules

import com.facebook.react.T_2
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module

class ExpoModulesPackage(private val modules: List<Class<out Module>>) : T_2() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == NAME) AppContext(reactContext, modules) else null

  override fun getReactModuleInfoProvider() = y7.a_2 {
    mapOf(NAME to ReactModuleInfo(NAME, AppContext::class.java.name, false, true, false, false, false))
  }

  companion object {
    const val NAME = "ExpoModules"
  }
}
