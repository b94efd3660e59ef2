// Stand-in for androidx.fragment's FragmentActivity: the activity base the biometric prompt needs.
package androidx.fragment.app

import android.app.Activity

open class FragmentActivity : Activity()
