package streamimpl

import stream.StreamCollector
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

/**
 * Hands each value on to [collector], refusing an emit from another coroutine context than
 * [context] and any emit after [release].
 */
class CheckedCollector<T>(private val collector: StreamCollector<T>, private val context: CoroutineContext) :
    StreamCollector<T> {
    @Volatile
    private var released = false

    override suspend fun emit(value: T) {
        check(!released) { "Emit after the collection ended" }
        check(coroutineContext == context) { "Emit from another coroutine context than the collector's" }
        collector.emit(value)
    }

    fun release() {
        released = true
    }
}
