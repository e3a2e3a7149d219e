package store

/** The state of a store; a newer state has a higher [version]. */
sealed class StoreState {
    abstract val version: Int
}

class UninitializedState private constructor() : StoreState() {
    override val version = -1

    companion object {
        @JvmField
        val INSTANCE = UninitializedState()
    }
}

data class DataState(val value: Any?, override val version: Int) : StoreState()

data class ReadErrorState(val error: Throwable, override val version: Int) : StoreState()

/** A store that is closed for good. */
data class FinalState(val error: Throwable) : StoreState() {
    override val version = Int.MAX_VALUE
}
