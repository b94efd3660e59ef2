package events

/**
 * Base implementation of ProducerEventListener that provides no-op implementations
 * for all methods. Subclasses can selectively override only the events they need to handle.
 */
abstract class NoOpEventListener : ProducerEventListener {
    /**
     * Abstract even though every method has a body, so it is only used through a subclass.
     */
    override fun onProducerStart(requestId: String, producerName: String) {
        // No-op by default
    }

    /**
     * Returning false means producers never see a cancellation unless a subclass overrides this.
     */
    override fun isRequestCancelled(requestId: String): Boolean {
        // Default: request is always still active
        return false
    }

    override fun onProducerData(
        requestId: String,
        producerName: String,
        data: Map<String, Any?>?
    ) {
        // No-op by default
    }

    override fun onProducerError(
        requestId: String,
        producerName: String,
        t: Throwable,
        partialData: Map<String, Any?>?
    ) {
        // No-op by default
    }

    override fun onProducerStats(
        requestId: String,
        producerName: String,
        data: Map<String, Any?>?
    ) {
        // No-op by default
    }

    override fun onProducerFlag(
        requestId: String,
        producerName: String,
        flag: Boolean
    ) {
        // No-op by default
    }

    override fun onProducerEvent(
        requestId: String,
        producerName: String,
        eventName: String
    ) {
        // No-op by default
    }
}
