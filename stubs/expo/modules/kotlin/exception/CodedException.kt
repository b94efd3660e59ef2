// Stand-in for Expo's CodedException (expo-modules-core): an error that rejects the JavaScript call.
package expo.modules.kotlin.exception

open class CodedException(message: String?) : Exception(message)
