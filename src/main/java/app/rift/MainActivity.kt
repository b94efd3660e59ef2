package app.rift

import android.os.Bundle
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.facebook.react.ReactApplication

/** The launcher activity: starts React and holds the root view that JavaScript renders into. */
class MainActivity : FragmentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(FrameLayout(this))
    (application as ReactApplication).reactHost?.start()
  }
}
