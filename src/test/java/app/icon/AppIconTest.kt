/*
 * Checks icon switching through the RiftAppIcon module. setIcon records a choice that getIcon
 * reports at once. The launcher alias components, read through PackageManager, change state only
 * after the activity goes to the background.
 */
package app.icon

import android.content.ComponentName
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DEFAULT as DEFAULT
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED as DISABLED
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED as ENABLED
import app.rift.RunningApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppIconTest {
  private val app = RunningApp()

  /**
   * Each icon name maps to an alias component named app.rift.AppIcon_ plus the name.
   */
  private fun state(id: String) = app.app.packageManager.getComponentEnabledSetting(ComponentName(app.app, "app.rift.AppIcon_$id"))

  /**
   * Stopping the activity and then draining the main looper lets the background switch finish
   * before states are read.
   */
  private fun background() = app.activity.pause().stop().also { app.idle() }

  /** Job 3: the chosen icon is reported at once and applied to the aliases on background. */
  @Test
  fun switchesIconOnBackground() {
    assertEquals("rift", app.call("RiftAppIcon", "getIcon"))
    assertEquals(true, app.call("RiftAppIcon", "setIcon", "dark"))
    assertEquals("dark", app.call("RiftAppIcon", "getIcon"))
    // Both aliases still hold their default state before the background step.
    assertEquals(listOf(DEFAULT, DEFAULT), listOf(state("dark"), state("rift")))
    background()
    assertEquals(listOf(ENABLED, DISABLED), listOf(state("dark"), state("rift")))
    assertEquals("dark", app.call("RiftAppIcon", "getIcon"))
    // An unknown icon name resolves false rather than rejecting.
    assertEquals(false, app.call("RiftAppIcon", "setIcon", "nope"))
  }

  /** Picking the enabled icon again cancels the pending switch. */
  @Test
  fun pickingCurrentIconCancelsSwitch() {
    app.call("RiftAppIcon", "setIcon", "dark")
    assertEquals(true, app.call("RiftAppIcon", "setIcon", "rift"))
    assertEquals("rift", app.call("RiftAppIcon", "getIcon"))
    background()
    assertEquals(listOf(DEFAULT, DEFAULT), listOf(state("dark"), state("rift")))
  }
}
