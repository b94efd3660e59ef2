package dimming

import android.content.Context
import android.view.View

/**
 * The dimming layer drawn over the app. Touches reach it only while [blockGestures] is set; see
 * [DimmingPointerEventsProvider].
 */
class DimmingView(context: Context) : View(context) {
  var blockGestures = false
}
