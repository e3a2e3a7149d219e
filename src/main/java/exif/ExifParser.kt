package exif

import android.media.ExifInterface
import java.io.InputStream

/** Parses the Exif of a JPEG read from [input]. */
class ExifParser(input: InputStream) : ExifInterface(input)
