/*
 * Helpers for captured images: one converts a YUV_420_888 crop to a JPEG with an Exif orientation,
 * and one checks a feature group against use cases and camera support. The encoder samples the
 * three planes for each pixel and builds an ARGB bitmap. It compresses the bitmap, then passes the
 * bytes through a temp file so that ExifInterface can write the orientation tag. The group check
 * runs the use case check for each feature before it asks the camera.
 */
package imaging

import android.graphics.Bitmap
import android.graphics.Rect
import android.media.ExifInterface
import app.capture.CaptureAdapter
import app.capture.CapturedImage
import app.capture.FeatureGroupRequest
import camerainfo.CameraInfoSource
import codec.EncodeFailedException
import featuregroup.FeatureGroup
import usecase.UseCaseConfigException
import java.io.ByteArrayOutputStream
import java.io.File

object ImagingUtils {

    /**
     * Encodes the part of a YUV_420_888 [image] inside [cropRect] as a JPEG at [quality], with
     * [rotationDegrees] written as its Exif orientation.
     */
    @JvmStatic
    @Throws(EncodeFailedException::class)
    fun encodeYuvToJpeg(image: CapturedImage, cropRect: Rect, quality: Int, rotationDegrees: Int): ByteArray {
        // Planes are taken in Y, U, V order; destructuring an image with fewer than three planes
        // throws here.
        val (yPlane, uPlane, vPlane) = image.getPlanes()
        val width = cropRect.width()
        val height = cropRect.height()
        // One ARGB int per output pixel in row-major order, so an 8x4 crop gives 32 entries.
        val colors = IntArray(width * height)
        for (row in 0 until height) {
            val y = cropRect.top + row
            for (column in 0 until width) {
                val x = cropRect.left + column
                val luma = sample(yPlane, x, y)
                // Chroma is subsampled 2x2, so pixel (5,3) reads U and V at (2,1); subtracting 128
                // centres both on zero.
                val u = sample(uPlane, x / 2, y / 2) - 128
                val v = sample(vPlane, x / 2, y / 2) - 128
                // BT.601, full range.
                val r = (luma + 1.402f * v).toInt().coerceIn(0, 255)
                val g = (luma - 0.344136f * u - 0.714136f * v).toInt().coerceIn(0, 255)
                val b = (luma + 1.772f * u).toInt().coerceIn(0, 255)
                // Alpha is fixed at opaque, and the channels pack as 0xAARRGGBB.
                colors[row * width + column] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        val out = ByteArrayOutputStream()
        val bitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888)
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
            throw EncodeFailedException("Bitmap.compress failed")
        }
        // ExifInterface saves attributes to a file path, so the JPEG is written, tagged and read
        // back; the finally deletes the file whether or not this succeeds.
        val file = File.createTempFile("capture", ".jpg")
        try {
            file.writeBytes(out.toByteArray())
            val exif = ExifInterface(file.path)
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientationOf(rotationDegrees).toString())
            exif.saveAttributes()
            return file.readBytes()
        } finally {
            file.delete()
        }
    }

    /**
     * The byte offset is row times rowStride plus column times pixelStride; masking maps the
     * signed byte to 0..255.
     */
    private fun sample(plane: CapturedImage.Plane, x: Int, y: Int): Int =
        plane.getBuffer().get(y * plane.rowStride + x * plane.pixelStride).toInt() and 0xFF

    /**
     * Only exactly 90, 180 and 270 map to rotations; any other value, such as -90 or 360, is
     * written as normal.
     */
    private fun orientationOf(rotationDegrees: Int): Int = when (rotationDegrees) {
        90 -> ExifInterface.ORIENTATION_ROTATE_90
        180 -> ExifInterface.ORIENTATION_ROTATE_180
        270 -> ExifInterface.ORIENTATION_ROTATE_270
        else -> ExifInterface.ORIENTATION_NORMAL
    }

    /**
     * Returns when [cameraInfo] runs [group]; throws UseCaseConfigException when a feature of the
     * group lacks its use case in [request], and IllegalArgumentException when the camera cannot
     * run the group.
     */
    @JvmStatic
    fun checkFeatureGroupSupported(cameraInfo: CameraInfoSource, request: FeatureGroupRequest, group: FeatureGroup) {
        // Use cases are checked first, so a missing use case is reported even when the camera
        // could not run the group either.
        for (feature in group.features) {
            val missing = CaptureAdapter.checkFeatureConflict(feature, request.useCases)
            if (missing != null) {
                throw UseCaseConfigException("${feature.name} needs ${missing.requiredUseCases}")
            }
        }
        require(cameraInfo.isSupported(group)) { "The camera does not support $group" }
    }
}
