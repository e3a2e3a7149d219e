/*
 * Tests CaptureAdapter as the image step that turns a captured packet into a JPEG packet, and also
 * as a failure callback, a bitmap saver and a format holder. The helpers build flat planes filled
 * with 100 and one-plane JPEG images. They also build inputs that carry empty Exif, a 16x8 size,
 * rotation 90 and quality 90.
 */
package app.capture

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.media.ExifInterface
import android.util.Size
import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk
import camerainfo.QuirkSet
import exif.ExifParser
import formatspec.FormatSpec
import imagesave.SaveOptions
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pipeline.CaptureInput
import processing.ImagePacket
import support.ExifData
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class ImageCaptureTest {
    private fun plane(size: Int, rowStride: Int) =
        CapturedImage.Plane(ByteBuffer.wrap(ByteArray(size) { 100 }), rowStride, 1)

    /**
     * A JPEG image is a single 1x1 plane whose buffer holds the encoded bytes.
     */
    private fun jpegImage(bytes: ByteArray) = CapturedImage(1, 1, arrayOf(CapturedImage.Plane(ByteBuffer.wrap(bytes), 0, 1)))

    private fun input(image: CapturedImage, format: Int, crop: Rect = Rect(0, 0, 1, 1)) = CaptureInput(
        ImagePacket(image, ExifData(ExifParser(ByteArrayInputStream(ByteArray(0)))), format, Size(16, 8), crop, 90, Matrix(), null),
        90
    )

    /**
     * Lets values such as 0xFF be written as ints without casting each one.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun yuvPacketIsCroppedAndEncodedWithItsRotation() {
        // A 16x8 Y plane with row stride 16 and 8x4 chroma planes with row stride 8, which fits
        // 2x2 subsampling.
        val image = CapturedImage(16, 8, arrayOf(plane(128, 16), plane(32, 8), plane(32, 8)))
        // The crop (4,2)-(12,6) is 8 wide and 4 tall, which is the size expected of the decoded
        // JPEG.
        val out = CaptureAdapter(QuirkSet(emptyList()), 0).apply(input(image, ImageFormat.YUV_420_888, Rect(4, 2, 12, 6))) as ImagePacket

        val jpeg = out.data as ByteArray
        val decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertEquals(8 to 4, decoded.width to decoded.height)
        // Rotation 90 is written as Exif orientation 6, ExifInterface's ORIENTATION_ROTATE_90.
        assertEquals(6, out.exif!!.parser.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))
        assertEquals(ImageFormat.JPEG, out.format)
        assertEquals(Size(8, 4), out.size)
        // After cropping, the crop rect covers the whole 8x4 output, and the transform shifts by
        // the crop's top-left corner, giving (-4,-2).
        assertEquals(Rect(0, 0, 8, 4), out.cropRect)
        val values = FloatArray(9).also { out.transform.getValues(it) }
        assertEquals(-4f to -2f, values[Matrix.MTRANS_X] to values[Matrix.MTRANS_Y])
        // The input image is closed once it has been encoded.
        assertTrue(image.isClosed)
    }

    @Test
    fun jpegFrameSkipsPaddingOnlyWithTheQuirk() {
        val withQuirk = CaptureAdapter(QuirkSet(listOf(IncorrectJpegMetadataQuirk())), 0)
        fun frame(adapter: CaptureAdapter, data: ByteArray) =
            (adapter.apply(input(jpegImage(data), ImageFormat.JPEG)) as ImagePacket).data as ByteArray

        // A segment marker comes right after the start marker, so the frame is kept as it is.
        val withScan = bytes(0xFF, 0xD8, 0xFF, 0xE0, 0, 4, 0, 0, 0xFF, 0xDA, 0, 0)
        assertArrayEquals(withScan, frame(withQuirk, withScan))
        // Zero padding follows the first FF D8, so the quirk keeps the bytes from the second FF D8
        // onward.
        val padded = bytes(0xFF, 0xD8, 0, 0, 0xFF, 0xD8, 0xFF, 0xD9)
        assertArrayEquals(bytes(0xFF, 0xD8, 0xFF, 0xD9), frame(withQuirk, padded))
        // No second start marker follows the padding, so nothing is dropped.
        val noSecondStart = bytes(0xFF, 0xD8, 0, 0, 0, 0xFF)
        assertArrayEquals(noSecondStart, frame(withQuirk, noSecondStart))
        // Without the quirk, the padded frame passes through unchanged.
        assertArrayEquals(padded, frame(CaptureAdapter(QuirkSet(emptyList()), 0), padded))
    }

    @Test
    fun unexpectedFormatThrowsAndClosesTheImage() {
        val image = jpegImage(ByteArray(4))
        assertThrows(IllegalArgumentException::class.java) {
            // NV21 is not a format the step accepts, so apply throws, and the image is still
            // closed.
            CaptureAdapter(QuirkSet(emptyList()), 0).apply(input(image, ImageFormat.NV21))
        }
        assertTrue(image.isClosed)
    }

    @Test
    fun failureClosesTheImage() {
        val image = jpegImage(ByteArray(4))
        // As a failure callback that holds an image, onFailure closes the image.
        CaptureAdapter(0, image).onFailure(RuntimeException())
        assertTrue(image.isClosed)
    }

    @Test
    fun bitmapIsSavedAsPngOrJpegAndTheStreamClosed() {
        val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        // Format 0 gives PNG, whose first byte is 0x89; any other format gives JPEG, which starts
        // with 0xFF.
        for ((format, magic) in listOf(0 to 0x89.toByte(), 1 to 0xFF.toByte())) {
            var closed = false
            // close is overridden to record the call while the written bytes stay readable.
            val stream = object : ByteArrayOutputStream() {
                override fun close() {
                    closed = true
                }
            }
            CaptureAdapter(0, bitmap).compressBitmap(stream, SaveOptions(format, 80))
            assertEquals(magic, stream.toByteArray()[0])
            assertTrue(closed)
        }
    }

    @Test
    fun ofFormatHoldsTheInferredFormatSpec() {
        // The spec holds 0x21, the same internal code that FormatMapper gives JPEG_R, and the
        // adapter kind is 19.
        val adapter = CaptureAdapter.ofFormat(ImageFormat.JPEG_R)
        assertEquals(19, adapter.kind)
        assertEquals(FormatSpec.of(0x21), adapter.target)
    }
}
