/*
 * Registers the RNCNetInfo native module. getModule builds a NetInfoModule for that name, and the
 * info provider describes it as a TurboModule with constants, neither eagerly initialized nor
 * allowed to override an existing module.
 */
package com.reactnativecommunity.netinfo;

import com.facebook.react.T_2;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;

import java.util.HashMap;
import java.util.Map;

public class NetInfoPackage extends T_2 {

  @Override
  public NativeModule getModule(String name, ReactApplicationContext reactContext) {
    if (name.equals("RNCNetInfo")) {
      return new NetInfoModule(reactContext);
    } else {
      // Any other module name yields null.
      return null;
    }
  }

  @Override
  public y7.a_2 getReactModuleInfoProvider() {
    return () -> {
      Map<String, ReactModuleInfo> moduleInfos = new HashMap<>();
      moduleInfos.put(
              "RNCNetInfo",
              new ReactModuleInfo(
                      "RNCNetInfo",
                      "RNCNetInfo",
                      false, // canOverrideExistingModule
                      false, // needsEagerInit
                      true, // hasConstants
                      false, // isCxxModule
                      true // isTurboModule
              ));
      return moduleInfos;
    };
  }
}
