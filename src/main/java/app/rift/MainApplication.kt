/*
 * Registers NetInfo and an Expo modules package with the app's modules on one ReactNativeHost,
 * exposes that host's instance manager as the ReactHost, and sets up LiveKit when the application
 * is created.
 */
package app.rift

import almedex.AlmeDexModule
import android.app.Application
import app.icon.AppIconModule
import app.lock.AppLockModule
import app.rift.push.RiftConversationModule
import app.tellania.TellaNiaModule
import audio.TachyonModule
import chat.rift.constellation.ConstellationStoreModule
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.livekit.reactnative.LiveKitReactNative
import com.reactnativecommunity.netinfo.NetInfoPackage
import expo.modules.ExpoModulesPackage
import rift.diagnostics.RiftDiagnosticsModule

class MainApplication : Application(), ReactApplication {
  override val reactNativeHost = ReactNativeHost(
    this,
    listOf(
      NetInfoPackage(),
      ExpoModulesPackage(
        listOf(
          AlmeDexModule::class.java,
          AppIconModule::class.java,
          AppLockModule::class.java,
          RiftConversationModule::class.java,
          TellaNiaModule::class.java,
          TachyonModule::class.java,
          ConstellationStoreModule::class.java,
          RiftDiagnosticsModule::class.java,
        ),
      ),
    ),
  )

  /**
   * The same instance manager as reactNativeHost's, so MainActivity starting reactHost and code
   * reading reactInstanceManager reach one instance.
   */
  override val reactHost: ReactHost
    get() = reactNativeHost.reactInstanceManager

  override fun onCreate() {
    super.onCreate()
    LiveKitReactNative.setup(this)
  }
}
