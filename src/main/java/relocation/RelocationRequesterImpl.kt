package relocation

import P0.g_2
import q0.c_2

internal class RelocationRequesterImpl : BringIntoViewRequester {

    /**
     * The set of nodes that need to check when relocation is requesting.
     */
    val requesters = c_2<RequesterNode>(arrayOfNulls(16), 0)

    override suspend fun bringIntoView(localRect: g_2?) {
        val targets = requesters.q
        val size = requesters.l()

        // Iterate only up to the count from l(); slots past it may be null and the cast would
        // throw.
        for (index in 0 until size) {
            val node = targets[index] as RequesterNode
            m1.b_2.a(node) { localRect }
        }
    }
}
