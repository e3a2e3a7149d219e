package channel

import java.nio.ByteBuffer

/** Decodes channel messages as UTF-8 text. */
object TextCodec {
    @JvmStatic
    fun decode(message: ByteBuffer?): String? = message?.let { Charsets.UTF_8.decode(it).toString() }
}
