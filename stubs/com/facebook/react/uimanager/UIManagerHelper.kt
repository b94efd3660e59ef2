// Stand-in for React Native's UI manager lookup and pointer-events types (react-android):
// UIManagerHelper, UIManager, PointerEvents and ReactPointerEventsView. React Native gives every
// view it renders its tag as the view id, so a tag resolves to the view with that id in the
// current activity; one UIManager serves every tag.
package com.facebook.react.uimanager

import android.view.View
import com.facebook.react.bridge.ReactContext

object UIManagerHelper {
  @JvmStatic
  fun getUIManager(context: ReactContext, uiManagerType: Int): UIManager? =
    if (context.hasActiveReactInstance()) UIManager(context) else null
}

class UIManager internal constructor(private val context: ReactContext) {
  fun resolveView(tag: Int): View? = context.currentActivity?.findViewById(tag)
}

enum class PointerEvents { NONE, AUTO }

interface ReactPointerEventsView {
  fun getPointerEvents(): PointerEvents
}
