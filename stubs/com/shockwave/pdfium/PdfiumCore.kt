// Stand-in for the PDF renderer's core, which no registry here serves: it renders nothing and
// only reads the document's bytes.
package com.shockwave.pdfium

import android.os.ParcelFileDescriptor

class PdfiumCore {
    /** Reads the whole content behind [fd] into a document. */
    fun newDocument(fd: ParcelFileDescriptor?, password: String?): PdfDocument =
        ParcelFileDescriptor.AutoCloseInputStream(fd).use { PdfDocument(it.readBytes()) }
}
