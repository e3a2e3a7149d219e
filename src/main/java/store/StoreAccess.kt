package store

import stream.ValueStream

/** Reads and updates stored data. */
interface StoreAccess<T> {
    suspend fun updateData(transform: suspend (T) -> T): T

    fun getData(): ValueStream<T>
}
