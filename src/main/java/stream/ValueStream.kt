package stream

/** A stream of values, handed to a collector. */
interface ValueStream<T> {
    suspend fun collect(collector: StreamCollector<T>)
}
