// Stand-in for the PDF renderer's document, which no registry here serves: it keeps the bytes read.
package com.shockwave.pdfium

class PdfDocument(val bytes: ByteArray)
