// Stand-in for React Native's DeviceEventManagerModule (react-android): the device event emitter
// JavaScript module that native code sends events through.
package com.facebook.react.modules.core

import com.facebook.react.bridge.JavaScriptModule

class DeviceEventManagerModule {
  interface RCTDeviceEventEmitter : JavaScriptModule {
    fun emit(eventName: String, data: Any?)
  }
}
