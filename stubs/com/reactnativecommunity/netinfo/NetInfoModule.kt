// Stand-in for @react-native-community/netinfo's native module: what NetInfoPackage serves as
// "RNCNetInfo". Nothing of it is called here beyond its creation.
package com.reactnativecommunity.netinfo

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

@Suppress("UNUSED_PARAMETER")
class NetInfoModule(reactContext: ReactApplicationContext) : NativeModule
