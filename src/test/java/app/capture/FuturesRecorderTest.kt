/*
 * Tests CaptureAdapter as a future callback for a Completer or a VideoRecorder, and as the
 * resolver that attaches a completer to a ChainedFuture. The recorder tests check which code
 * finalizes the active recording on success and on failure.
 */
package app.capture

import concurrent.Completer
import futures.ChainedFuture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import recording.Recording
import recording.VideoRecorder
import java.util.concurrent.ExecutionException

@RunWith(RobolectricTestRunner::class)
class FuturesRecorderTest {
    @Test
    fun completerCallbackCompletesOrFailsTheFuture() {
        val done = Completer<Any?>()
        // Kind 12 with a Completer: onSuccess completes the future with the given value.
        CaptureAdapter(12, done).onSuccess("value")
        assertEquals("value", done.future.get())

        val failed = Completer<Any?>()
        val error = IllegalStateException("broken")
        CaptureAdapter(12, failed).onFailure(error)
        // The failure reaches get as the cause of the ExecutionException, and it is the same
        // instance.
        assertSame(error, assertThrows(ExecutionException::class.java) { failed.future.get() }.cause)
    }

    @Test
    fun completerIsAttachedOnlyOnce() {
        val chain = ChainedFuture<Any?>()
        val adapter = CaptureAdapter(0, chain)
        val completer = Completer<Any?>()
        // The debug tag embeds the chain's own toString.
        assertEquals("FutureChain[$chain]", adapter.attachCompleter(completer))
        assertSame(completer, chain.completer)
        // A second attach throws IllegalStateException because the chain already holds a
        // completer.
        assertThrows(IllegalStateException::class.java) { adapter.attachCompleter(Completer()) }
    }

    private fun recorder(encoderError: Throwable? = null) =
        VideoRecorder(4).also { it.activeRecording = Recording(); it.encoderError = encoderError }

    @Test
    fun successFinalizesWithTheStopErrorCode() {
        val recorder = recorder()
        CaptureAdapter(1, recorder).onSuccess(null)
        // Success finalizes with the recorder's stopErrorCode, which is 4.
        assertEquals(4, recorder.activeRecording!!.finishCode)
    }

    @Test
    fun failureFinalizesTheRecordingOnce() {
        val plain = recorder()
        CaptureAdapter(1, plain).onFailure(RuntimeException())
        // A failure with no encoder error finalizes with code 8.
        assertEquals(8, plain.activeRecording!!.finishCode)

        val encoderFailed = recorder(RuntimeException("encoder"))
        CaptureAdapter(1, encoderFailed).onFailure(RuntimeException())
        // A recorded encoder error gives code 6 instead.
        assertEquals(6, encoderFailed.activeRecording!!.finishCode)
        encoderFailed.encoderError = null
        // With the encoder error cleared, a second failure still leaves code 6, so a finished
        // recording is not finalized again.
        CaptureAdapter(1, encoderFailed).onFailure(RuntimeException())
        assertEquals(6, encoderFailed.activeRecording!!.finishCode)
        assertTrue(encoderFailed.activeRecording!!.finished)

        val idle = VideoRecorder(4)
        // With no active recording, a failure throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { CaptureAdapter(1, idle).onFailure(RuntimeException()) }
    }
}
