// Stand-in for Compose UI's Rect: a rectangle in a node's local coordinates.
package P0

data class g_2(val left: Float, val top: Float, val right: Float, val bottom: Float)
