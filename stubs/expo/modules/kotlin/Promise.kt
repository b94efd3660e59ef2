// Stand-in for Expo's Promise (expo-modules-core): how an asynchronous function settles its call.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
