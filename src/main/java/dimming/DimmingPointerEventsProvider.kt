/*
 * Maps the dimming view's blockGestures flag to React pointer events: AUTO lets the view take
 * touches, NONE lets them pass through.
 */
package dimming

import com.facebook.react.uimanager.PointerEvents
import com.facebook.react.uimanager.ReactPointerEventsView

class DimmingPointerEventsProvider(private val dimmingView: DimmingView) : ReactPointerEventsView {
  override fun getPointerEvents(): PointerEvents {
    return if (dimmingView.blockGestures) PointerEvents.AUTO else PointerEvents.NONE
  }
}
