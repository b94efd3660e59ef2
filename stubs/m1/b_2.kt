// Stand-in for Compose foundation's bring-into-view entry: a asks the nearest ancestor of the node
// that responds (a scroll container) to bring the node's rect into view.
package m1

import I0.m_2
import P0.g_2

object b_2 {
  fun interface Responder {
    fun bringIntoView(child: m_2.c_2, rect: g_2?)
  }

  fun a(node: m_2.c_2, bounds: () -> g_2?) {
    val responder = generateSequence(node.parent) { it.parent }.filterIsInstance<Responder>().firstOrNull()
    responder?.bringIntoView(node, bounds())
  }
}
