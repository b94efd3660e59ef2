// Stand-in for React Native's ReactModuleInfo (react-android): a package's description of one native
// module. The host reads the name and whether the module starts with the React instance.
package com.facebook.react.module.model

@Suppress("UNUSED_PARAMETER")
class ReactModuleInfo(
  val name: String,
  className: String,
  canOverrideExistingModule: Boolean,
  val needsEagerInit: Boolean,
  hasConstants: Boolean,
  isCxxModule: Boolean,
  isTurboModule: Boolean,
)
