/*
 * Checks the adapter's merging of store states, its access to a store and its collection of a
 * stream. The merged helper applies states in order to a fresh adapter and reads back the result,
 * so each assertion shows which state survives a sequence. The stream tests pass collect a lambda
 * that receives the collector, then check delivery, that a failure is passed on, and that the
 * collector stops accepting values once collect ends.
 */
package app.capture

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import store.DataState
import store.FinalState
import store.MemoryStore
import store.ReadErrorState
import store.StoreState
import store.UninitializedState
import stream.StreamCollector

@RunWith(RobolectricTestRunner::class)
class StoreStreamTest {
    private fun merged(vararg states: StoreState): StoreState? =
        CaptureAdapter(3).also { adapter -> states.forEach { adapter.updateState(it) } }.getCurrentState()

    @Test
    fun updateStateMergesByTheRules() {
        // Before any update, the state is the shared uninitialized instance itself, not merely an
        // equal one.
        assertSame(UninitializedState.INSTANCE, CaptureAdapter(3).getCurrentState())
        val error = RuntimeException()
        assertEquals(DataState("a", 1), merged(DataState("a", 1)))
        // Data replaces a read error even though its version, 0, is below the error's 5.
        assertEquals(DataState("a", 0), merged(ReadErrorState(error, 5), DataState("a", 0)))
        // Between data states, the higher version replaces the lower one.
        assertEquals(DataState("b", 2), merged(DataState("a", 1), DataState("b", 2)))
        // A later data state with the lower version 1 leaves version 2 in place.
        assertEquals(DataState("a", 2), merged(DataState("a", 2), DataState("b", 1)))
        // A final state stays even when data arrives after it.
        assertEquals(FinalState(error), merged(FinalState(error), DataState("b", 9)))
    }

    @Test
    fun storeIsUpdatedAndReadThroughTheAdapter() = runBlocking {
        val adapter = CaptureAdapter(0, MemoryStore(1))
        // updateData applies the transform to the stored 1 and returns the new value 2.
        assertEquals(2, adapter.updateData { (it as Int) + 1 })
        val seen = ArrayList<Any?>()
        // collect returns here, so the flow completes after emitting the single current value.
        adapter.getData().collect { seen.add(it) }
        assertEquals(listOf<Any?>(2), seen)
    }

    @Test
    fun collectHandsValuesOnAndReleasesTheCollectorEvenOnFailure() = runBlocking {
        val seen = ArrayList<Any?>()
        CaptureAdapter { it.emit("x") }.collect { seen.add(it) }
        assertEquals(listOf<Any?>("x"), seen)

        var kept: StreamCollector<Any?>? = null
        // The producer keeps its collector and then throws, and collect passes the
        // IllegalArgumentException on.
        val failed = runCatching { CaptureAdapter { kept = it; throw IllegalArgumentException() }.collect { seen.add(it) } }
        assertTrue(failed.exceptionOrNull() is IllegalArgumentException)
        // Emitting through the kept collector after collect has ended fails with
        // IllegalStateException and adds nothing.
        assertTrue(runCatching { kept!!.emit("late") }.exceptionOrNull() is IllegalStateException)
        assertEquals(listOf<Any?>("x"), seen)
    }

    @Test
    fun collectRefusesAnEmitFromAnotherContext() {
        assertThrows(IllegalStateException::class.java) {
            // An emit made from Dispatchers.Default, outside the collecting coroutine's context,
            // is rejected with IllegalStateException.
            runBlocking { CaptureAdapter { withContext(Dispatchers.Default) { it.emit(1) } }.collect { } }
        }
    }
}
