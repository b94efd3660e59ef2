// Stand-in for Compose UI's ModifierNodeElement: creates its node (b) and updates an existing one (c).
package i1

import I0.m_2

abstract class L_2<N : m_2.c_2> {
  abstract fun b(): N

  abstract fun c(node: N)
}
