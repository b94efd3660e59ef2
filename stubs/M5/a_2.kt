// Stand-in for React Native's native log (react-android, FLog): j writes info, F writes a warning,
// both to android.util.Log.
package M5

import android.util.Log

object a_2 {
  @JvmStatic
  fun j(tag: String, message: String) {
    Log.i(tag, message)
  }

  @JvmStatic
  fun F(tag: String, message: String) {
    Log.w(tag, message)
  }
}
