// Stand-in for React Native's RCTLog JavaScript module (react-android): logs to the JS console.
package com.facebook.react.util

import com.facebook.react.bridge.JavaScriptModule

interface RCTLog : JavaScriptModule {
  fun logIfNoNativeHook(level: String, message: String)
}
