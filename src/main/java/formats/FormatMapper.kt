package formats

import android.graphics.ImageFormat

object FormatMapper {
    /** The internal format of an ImageFormat code: both JPEG codes are carried as 0x21. */
    @JvmStatic
    fun map(format: Int): Int = when (format) {
        ImageFormat.JPEG, ImageFormat.JPEG_R -> 0x21
        else -> format
    }
}
