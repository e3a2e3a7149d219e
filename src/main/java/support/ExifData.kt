package support

import exif.ExifParser

/** An image's Exif metadata. */
class ExifData(val parser: ExifParser)
