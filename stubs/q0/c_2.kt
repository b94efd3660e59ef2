// Stand-in for Compose runtime's MutableVector: a growable array (q = the backing array, l() = size,
// b = add, p = remove the first equal item).
package q0

class c_2<T>(var q: Array<T?>, private var size: Int) {
  fun l(): Int = size

  fun b(element: T): Boolean {
    if (size == q.size) q = q.copyOf(maxOf(1, size * 2))
    q[size++] = element
    return true
  }

  fun p(element: T): Boolean {
    val index = (0 until size).firstOrNull { q[it] == element } ?: return false
    System.arraycopy(q, index + 1, q, index, size - index - 1)
    q[--size] = null
    return true
  }
}
