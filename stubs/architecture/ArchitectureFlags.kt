// Stand-in for React Native's architecture flags (react-android): whether the app runs bridgeless,
// through its ReactHost, or through the ReactNativeHost's instance manager. A setting of the host.
package architecture

object ArchitectureFlags {
  @Volatile
  var bridgelessEnabled = true

  @JvmStatic
  fun isBridgelessEnabled(): Boolean = bridgelessEnabled
}
