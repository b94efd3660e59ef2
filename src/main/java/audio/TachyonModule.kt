/*
 * Exposes the TachyonBridge singleton to JavaScript as the Expo module RiftTachyon, with each
 * function forwarding to one bridge call. Attach, detach and bench run asynchronously. The other
 * functions run synchronously, and strengths arrive as Double and are narrowed to Float.
 */
package audio

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class TachyonModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("RiftTachyon")

    Function("isSupported") {
      TachyonBridge.isSupported()
    }

    // Resolves to null on success or to a short failure reason, and replaces any earlier
    // attachment.
    AsyncFunction("attach") { path: String, strength: Double ->
      TachyonBridge.loadModel(path, strength.toFloat())
    }

    AsyncFunction("detach") {
      TachyonBridge.detach()
    }

    // Does nothing when no processor is attached.
    Function("setStrength") { strength: Double ->
      TachyonBridge.setStrength(strength.toFloat())
    }

    Function("reset") {
      TachyonBridge.reset()
    }

    Function("getStats") {
      TachyonBridge.getStats()
    }

    // Offline speed check against a model file.
    AsyncFunction("bench") { path: String, iterations: Int ->
      TachyonBridge.bench(path, iterations)
    }
  }
}
