/*
 * Receives each value that a stream emits; emit may suspend.
 */
package stream

fun interface StreamCollector<T> {
    suspend fun emit(value: T)
}
