// Stand-in for Notifee's MethodCallResult: how a Notifee call reports completion or its error.
package app.notifee.core.interfaces

interface MethodCallResult<T> {
  fun onComplete(error: Exception?, result: T?)
}
