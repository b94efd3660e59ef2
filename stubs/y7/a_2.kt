// Stand-in for React Native's module info provider (react-android, ReactModuleInfoProvider): what a
// package says about the native modules it serves.
package y7

import com.facebook.react.module.model.ReactModuleInfo

fun interface a_2 {
  fun getReactModuleInfos(): Map<String, ReactModuleInfo>
}
