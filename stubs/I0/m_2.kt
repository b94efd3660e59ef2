// Stand-in for Compose UI's Modifier and Modifier.Node (m_2.c_2). A node is attached under a parent
// node and detached from it; attach runs T2 (onAttach), detach runs U2 (onDetach). O2 is the
// node's shouldAutoInvalidate.
package I0

interface m_2 {
  abstract class c_2 {
    var parent: c_2? = null
      private set

    open fun O2(): Boolean = true

    open fun T2() {}

    open fun U2() {}

    fun attach(parent: c_2?) {
      this.parent = parent
      T2()
    }

    fun detach() {
      U2()
      parent = null
    }
  }
}
