package processing

import android.graphics.Matrix
import android.graphics.Rect
import android.util.Size
import support.ExifData

/** An image in the pipeline: [data] is a CapturedImage on input and the JPEG bytes on output. */
class ImagePacket(
    val data: Any,
    val exif: ExifData?,
    val format: Int,
    val size: Size,
    val cropRect: Rect,
    val rotationDegrees: Int,
    val transform: Matrix,
    val captureResult: Any?
)
