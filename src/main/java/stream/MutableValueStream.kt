package stream

import java.util.concurrent.atomic.AtomicReference

/** Holds a current value that is replaced atomically. */
class MutableValueStream<T>(initial: T) {
    private val value = AtomicReference(initial)

    fun current(): T = value.get()

    fun compareAndSet(expect: T, update: T): Boolean = value.compareAndSet(expect, update)
}
