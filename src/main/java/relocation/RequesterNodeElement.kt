/*
 * Builds a RequesterNode in b and passes the requester to an existing node in c. Equality and hash
 * depend only on the requester.
 */
package relocation

import i1.L_2

private class RequesterNodeElement(private val requester: BringIntoViewRequester) :
    L_2<RequesterNode>() {
    override fun b(): RequesterNode {
        return RequesterNode(requester)
    }

    override fun c(node: RequesterNode) {
        node.setRequester(requester)
    }

    override fun equals(other: Any?): Boolean =
        this === other || (other is RequesterNodeElement && requester == other.requester)

    override fun hashCode(): Int = requester.hashCode()
}
