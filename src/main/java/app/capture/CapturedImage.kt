package app.capture

import java.nio.ByteBuffer

/** A camera image: its size and its planes of pixel data, released by [close]. */
class CapturedImage(val width: Int, val height: Int, private val planes: Array<Plane>) {

    /** One plane of the image: its bytes and how they are laid out. */
    class Plane(private val buffer: ByteBuffer, val rowStride: Int, val pixelStride: Int) {
        fun getBuffer(): ByteBuffer = buffer
    }

    var isClosed = false
        private set

    fun getPlanes(): Array<Plane> = planes

    fun close() {
        isClosed = true
    }
}
