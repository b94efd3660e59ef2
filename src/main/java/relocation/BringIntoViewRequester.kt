package relocation

import P0.g_2

/**
 * Asks the nodes it is attached to to bring a rect of theirs into view; null means the whole node.
 */
interface BringIntoViewRequester {
    suspend fun bringIntoView(localRect: g_2?)
}
