/*
 * Keeps one value in memory as a versioned DataState that a kind 3 CaptureAdapter holds. Each
 * update applies the transform and bumps the version.
 */
package store

import app.capture.CaptureAdapter
import stream.ValueStream

/** A store held in memory, whose state is kept by a kind 3 [CaptureAdapter]. */
class MemoryStore<T>(initial: T) : StoreAccess<T> {
    private val state = CaptureAdapter(3)

    init {
        state.updateState(DataState(initial, 0))
    }

    private fun current(): DataState = state.getCurrentState() as DataState

    override suspend fun updateData(transform: suspend (T) -> T): T {
        val current = current()
        @Suppress("UNCHECKED_CAST")
        val newValue = transform(current.value as T)
        // Versions start at 0 from init and rise by one for each update.
        state.updateState(DataState(newValue, current.version + 1))
        return newValue
    }

    /**
     * The stream reads the state when it is collected, not when getData is called.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getData(): ValueStream<T> =
        CaptureAdapter { collector -> collector.emit(current().value) } as ValueStream<T>
}
