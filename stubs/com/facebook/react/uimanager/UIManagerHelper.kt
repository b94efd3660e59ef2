// Stand-in for React Native's UI manager lookup and pointer-events types (react-android):
// UIManagerHelper, UIManager, PointerEvents and ReactPointerEventsView. React Native gives every
// view it renders its tag as the view id, so a tag resolves to the view with that id in the
// current activity. As in React Native, each renderer has its own UIManager and knows only its own
// views: Fabric's tags are even, the legacy renderer's odd.
package com.facebook.react.uimanager

import android.view.View
import com.facebook.react.bridge.ReactContext

object UIManagerHelper {
  @JvmStatic
  fun getUIManagerForReactTag(context: ReactContext, reactTag: Int): UIManager? =
    if (context.hasActiveReactInstance()) UIManager(context, fabric = reactTag % 2 == 0) else null
}

class UIManager internal constructor(private val context: ReactContext, private val fabric: Boolean) {
  fun resolveView(tag: Int): View? = if ((tag % 2 == 0) == fabric) context.currentActivity?.findViewById(tag) else null
}

enum class PointerEvents { NONE, AUTO }

interface ReactPointerEventsView {
  fun getPointerEvents(): PointerEvents
}
