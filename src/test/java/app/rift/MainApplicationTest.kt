/*
 * Starts the app and checks its module wiring. The Expo registry must hold exactly the listed
 * modules. NetInfo must resolve under its React Native name, while an unknown name gives null. A
 * final call shows that a registered module answers through the registry.
 */
package app.rift

import com.reactnativecommunity.netinfo.NetInfoModule
import expo.modules.ExpoModulesPackage
import expo.modules.kotlin.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
  @Test
  fun registersEveryModuleAndNetInfo() {
    val running = RunningApp()
    val expo = running.context.getNativeModule(ExpoModulesPackage.NAME) as AppContext
    // The check uses set equality, so adding or removing a module means updating this list.
    assertEquals(
      setOf(
        "AlmeDex", "RiftAppIcon", "RiftAppLock", "RiftConversationNotifications", "RiftRecordingAudioFocus",
        "RiftTachyon", "RiftConstellationStore", "RiftDiagnostics",
      ),
      expo.modules.keys,
    )
    assertTrue(running.context.getNativeModule("RNCNetInfo") is NetInfoModule)
    assertNull(running.context.getNativeModule("RNCOther"))
    assertEquals("rift", running.call("RiftAppIcon", "getIcon"))
  }
}
