// Stand-in for React Native's Promise (react-android): how a native call settles for JavaScript.
package com.facebook.react.bridge

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String)
}
