/*
 * Lets JavaScript read and change the launcher icon by choosing which `activity-alias` of this
 * package is enabled. setIcon only checks the requested id against the aliases in the package info
 * and records it as pending. The component switch happens when the activity enters the background,
 * which takes and clears the pending choice. getIcon reports a pending choice first, then the
 * first alias the package manager treats as enabled, then a fixed default.
 */
package app.icon

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Switches the launcher icon by enabling one `activity-alias` and
 * disabling the others. The call site does not need to know about that
 * detail; this module owns it.
 */
class AppIconModule : Module() {
  // Icon chosen by the app; applied when the activity goes to the background.
  @Volatile
  private var selectedIcon: String? = null

  private val context: Context?
    get() = appContext.reactContext

  override fun definition() = ModuleDefinition {
    Name("RiftAppIcon")

    AsyncFunction("getIcon") {
      selectedIcon ?: findEnabledIcon()
    }

    AsyncFunction("setIcon") { id: String ->
      val aliases = queryLauncherAliases()
      if (aliases.isEmpty()) return@AsyncFunction false

      val found = aliases.any { it.id == id }
      if (!found) return@AsyncFunction false

      // Choosing the icon that is already enabled clears any pending choice instead. For example,
      // with `dark` enabled, setIcon("dark") leaves nothing to apply.
      selectedIcon = if (findEnabledIcon(aliases) == id) null else id
      true
    }

    OnActivityEntersBackground {
      // The choice is cleared before switching, so each selection is applied at most once, even if
      // the switch fails.
      val icon = selectedIcon ?: return@OnActivityEntersBackground
      selectedIcon = null
      switchIcon(icon)
    }
  }

  private fun queryLauncherAliases(): List<Alias> {
    val ctx     = context ?: return emptyList()
    val pm      = ctx.packageManager
    val info    = try {
      // MATCH_DISABLED_COMPONENTS makes disabled aliases appear as well; without it, only the
      // enabled alias would be found and no other icon could be selected.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        pm.getPackageInfo(
          ctx.packageName,
          PackageManager.PackageInfoFlags.of(
            (PackageManager.GET_ACTIVITIES or PackageManager.MATCH_DISABLED_COMPONENTS).toLong(),
          ),
        )
      } else {
        @Suppress("DEPRECATION")
        pm.getPackageInfo(
          ctx.packageName,
          PackageManager.GET_ACTIVITIES or PackageManager.MATCH_DISABLED_COMPONENTS,
        )
      }
    } catch (e: Exception) {
      Log.w(TAG, "Could not read launcher aliases", e)
      return emptyList()
    }

    // Only entries with a targetActivity, which are aliases, are kept. The id is the text after
    // the first marker, so `x.AppIcon_dark` gives `dark`.
    return (info.activities ?: emptyArray()).mapNotNull { activity ->
      activity.targetActivity ?: return@mapNotNull null
      // Keep this naming convention in your alias definitions. It becomes
      // the icon id: `.AppIcon_dark` -> `dark`. This avoids a fragile
      // list of allowed ids.
      val marker = ".AppIcon_"
      val index = activity.name.indexOf(marker)
      if (index < 0) return@mapNotNull null
      Alias(
        id = activity.name.substring(index + marker.length),
        component = ComponentName(ctx.packageName, activity.name),
        enabledByDefault = activity.enabled,
      )
    }
  }

  private fun switchIcon(id: String) {
    val ctx     = context ?: return
    val pm      = ctx.packageManager ?: return
    val aliases = queryLauncherAliases()
    val selected = aliases.firstOrNull { it.id == id } ?: return

    try {
        // The target is enabled before the others are disabled, so if a later disable throws, the
        // target alias is still on.
        if (!isAliasEnabled(pm, selected)) {
            pm.setComponentEnabledSetting(
                selected.component,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP,
            )
        }

        aliases.forEach { alias ->
            if (alias.id != id && isAliasEnabled(pm, alias)) {
                pm.setComponentEnabledSetting(
                    alias.component,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP,
                )
            }
        }
    } catch (e: Exception) {
        Log.w(TAG, "Could not switch app icon to $id", e)
    }
}

  /**
   * setIcon passes the list it already queried, and other callers query it here.
   */
  private fun findEnabledIcon(aliases: List<Alias> = queryLauncherAliases()): String {
    val ctx = context ?: return DEFAULT_ICON
    val pm  = ctx.packageManager ?: return DEFAULT_ICON

    return aliases
      .firstOrNull { isAliasEnabled(pm, it) }
      ?.id
      ?: DEFAULT_ICON
  }

  private fun isAliasEnabled(pm: PackageManager, alias: Alias): Boolean =
    when (pm.getComponentEnabledSetting(alias.component)) {
      // DEFAULT means the manifest's enabled flag applies. DISABLED and any other state count as
      // off.
      PackageManager.COMPONENT_ENABLED_STATE_DEFAULT  -> alias.enabledByDefault
      PackageManager.COMPONENT_ENABLED_STATE_ENABLED  -> true
      else                                            -> false
    }

  private data class Alias(
    val id: String,
    val component: ComponentName,
    val enabledByDefault: Boolean,
  )

  private companion object {
    const val TAG          = "RiftAppIcon"
    /**
     * Returned when there is no context or when no alias is enabled.
     */
    const val DEFAULT_ICON = "rift"
  }
}
