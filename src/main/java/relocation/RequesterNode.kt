/*
 * Holds a BringIntoViewRequester. When that requester is a RelocationRequesterImpl, the node calls
 * b on its requesters with itself from T2 or setRequester, and calls p from U2.
 */
package relocation

import I0.m_2

/**
 * Node that registers itself with the requester it holds.
 */
class RequesterNode(private var requester: BringIntoViewRequester) :
    m_2.c_2() {
    private var attached = false
    override fun O2(): Boolean = attached

    override fun T2() {
        setRequester(requester)
    }

    override fun U2() {
        detachRequester()
    }

    private fun detachRequester() {
        when (val r = requester) {
            is RelocationRequesterImpl -> {
                r.requesters.p(this)
            }

            else -> {
            }
        }
    }

    /**
     * Calls detachRequester first, so switching calls p on the old requester's collection before b
     * on the new one.
     */
    fun setRequester(requester: BringIntoViewRequester) {
        detachRequester()
        when (requester) {
            is RelocationRequesterImpl -> {
                requester.requesters.b(this)
            }

            else -> {
            }
        }
        this.requester = requester
    }
}
