/*
 * Exercises the RiftAppLock module against Robolectric's keyguard, BiometricPrompt and activity
 * shadows. Authentication calls are started without waiting for a result. They are then answered
 * through the shadow prompt and read once the main looper has been drained.
 */
package app.lock

import android.app.KeyguardManager
import app.rift.RunningApp
import example.ShadowHostActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class AppLockTest {
  private val app = RunningApp()

  /**
   * Uses start rather than call, because the promise stays open until the prompt is answered.
   */
  private fun authenticate() = app.start("RiftAppLock", "authenticate", "Unlock")

  /** Job 4: device security from the keyguard, and a prompt with the reason that resolves "ok". */
  @Test
  fun authenticatesWithPrompt() {
    // The shadow keyguard reports an insecure device until setIsDeviceSecure flips it.
    assertEquals(false, app.call("RiftAppLock", "isDeviceSecure"))
    shadowOf(app.app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
    assertEquals(true, app.call("RiftAppLock", "isDeviceSecure"))
    val call = authenticate()
    assertEquals(false, call.settled)
    assertEquals("Unlock", ShadowBiometricPrompt.getCurrentPrompt()?.title)
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
    // The prompt's result reaches the promise only after the main looper runs.
    app.idle()
    assertEquals("ok", call.value)
  }

  /** Error codes map to statuses; a second prompt settles the pending one "cancelled". */
  @Test
  fun mapsErrorsAndCancelsPendingPrompt() {
    // Each error code is paired with the status the promise should resolve to, and every pair gets
    // a fresh prompt.
    mapOf(7 to "lockout", 9 to "lockout", 5 to "cancelled", 10 to "cancelled", 13 to "cancelled", 14 to "unavailable", 1 to "failed")
      .forEach { (code, status) ->
        val call = authenticate()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(code, "e")
        app.idle()
        // The code serves as the assertion message, so a failure names the entry that broke.
        assertEquals("$code", status, call.value)
      }
    val first = authenticate()
    // Starting a second prompt must settle the first one at once, while the second stays open.
    val second = authenticate()
    assertEquals("cancelled", first.value)
    assertEquals(false, second.settled)
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
    app.idle()
    assertEquals(listOf("cancelled", "ok"), listOf(first.value, second.value))
  }

  /** Job 5: hiding from the switcher turns the recents screenshot off, again on every foreground. */
  @Test
  fun hidesFromSwitcherAcrossForeground() {
    val shadow = Shadow.extract<ShadowHostActivity>(app.activity.get())
    app.call("RiftAppLock", "setHiddenInSwitcher", true, "")
    assertEquals(false, shadow.recentsScreenshotEnabled)
    // Turning screenshots back on by hand checks that the module reapplies the setting when the
    // activity returns to the foreground.
    shadow.setRecentsScreenshotEnabled(true)
    app.activity.pause().stop().restart().resume()
    app.idle()
    assertEquals(false, shadow.recentsScreenshotEnabled)
    app.call("RiftAppLock", "setHiddenInSwitcher", false, "")
    assertEquals(true, shadow.recentsScreenshotEnabled)
    // In this setup the activity is not covered by its own task.
    assertEquals(false, app.call("RiftAppLock", "coveredByOwnTask"))
  }
}
