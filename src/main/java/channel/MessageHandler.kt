package channel

import messaging.ReplySink
import java.nio.ByteBuffer

/** Handles a message that arrives on a channel. */
interface MessageHandler {
    fun onMessage(message: ByteBuffer?, reply: ReplySink?)
}
