package pdf

import android.content.Context
import com.shockwave.pdfium.PdfDocument
import com.shockwave.pdfium.PdfiumCore
import java.io.FileNotFoundException

/** Where a PDF document is opened from. */
interface DocumentSource {
    @Throws(FileNotFoundException::class)
    fun createDocument(context: Context, pdfiumCore: PdfiumCore, password: String?): PdfDocument
}
