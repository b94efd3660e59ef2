package events

/**
 * Listens to the producers of an image request: their start, data, errors, stats, flags and
 * named events, and whether the request has been cancelled.
 */
interface ProducerEventListener {
    fun onProducerStart(requestId: String, producerName: String)

    fun isRequestCancelled(requestId: String): Boolean

    fun onProducerData(requestId: String, producerName: String, data: Map<String, Any?>?)

    fun onProducerError(requestId: String, producerName: String, t: Throwable, partialData: Map<String, Any?>?)

    fun onProducerStats(requestId: String, producerName: String, data: Map<String, Any?>?)

    fun onProducerFlag(requestId: String, producerName: String, flag: Boolean)

    fun onProducerEvent(requestId: String, producerName: String, eventName: String)
}
