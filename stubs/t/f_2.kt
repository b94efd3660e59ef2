// Stand-in for androidx.biometric's BiometricPrompt: f_2 (the prompt: a = authenticate), a_2 (its
// callback), b_2 (the result) and d_2 (the prompt info; its builder a_2: d = title, b = allowed
// authenticators, a = build). Handed on to android.hardware.biometrics.BiometricPrompt, whose
// answer reaches the callback on the given executor.
package t

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.Executor

class f_2(
  private val activity: FragmentActivity,
  private val executor: Executor,
  private val callback: a_2,
) {
  abstract class a_2 {
    open fun onAuthenticationSucceeded(result: b_2) {}

    open fun onAuthenticationError(errorCode: Int, errString: CharSequence) {}
  }

  class b_2 internal constructor()

  class d_2 internal constructor(internal val title: CharSequence, internal val authenticators: Int) {
    class a_2 {
      private var title: CharSequence = ""
      private var authenticators = 0

      fun d(title: CharSequence) = apply { this.title = title }

      fun b(authenticators: Int) = apply { this.authenticators = authenticators }

      fun a() = d_2(title, authenticators)
    }
  }

  fun a(info: d_2) {
    BiometricPrompt.Builder(activity)
      .setTitle(info.title)
      .setAllowedAuthenticators(info.authenticators)
      .build()
      .authenticate(
        CancellationSignal(),
        executor,
        object : BiometricPrompt.AuthenticationCallback() {
          override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) =
            callback.onAuthenticationSucceeded(b_2())

          override fun onAuthenticationError(errorCode: Int, errString: CharSequence) =
            callback.onAuthenticationError(errorCode, errString)
        },
      )
  }
}
