/*
 * Checks CaptureAdapter under Robolectric in four setups: over a ListLayoutManager whose parent
 * and child are placed by hand, opening a PDF from a file Uri, wrapping an EditText, and turning
 * Intent extras into engine flags through fromIntent. Each test builds its own inputs and compares
 * only the adapter's results. Tests share nothing but the application context.
 */
package app.capture

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.shockwave.pdfium.PdfiumCore
import layout.ListLayoutManager
import layout.ListLayoutParams
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import textinput.EditTextHelper
import java.io.File
import java.io.FileNotFoundException

@RunWith(RobolectricTestRunner::class)
class LayoutDocumentsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun boundsAreReadFromTheListLayout() {
        val parent = object : ViewGroup(context) {
            // ViewGroup requires onLayout, and it is left empty so it does not move the frames set
            // by hand below.
            override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}
        }
        parent.setPadding(6, 0, 10, 0)
        val child = View(context)
        parent.addView(child, ListLayoutParams(200, 50).apply { leftMargin = 3; rightMargin = 4; decorInsets.set(5, 0, 8, 0) })
        parent.layout(0, 0, 400, 100)
        // No measure pass runs, so the parent and child frames are placed directly, with the child
        // spanning 100 to 300.
        child.layout(100, 0, 300, 50)
        val bounds = CaptureAdapter(0, ListLayoutManager(parent))

        assertSame(child, bounds.childAt(0))
        assertEquals(390, bounds.getAvailableSpace())
        assertEquals(6, bounds.getItemCount())
        // The expected edges equal the child frame widened by its margins and decor insets: 300 +
        // 4 + 8 = 312 on the right and 100 - 3 - 5 = 92 on the left.
        assertEquals(312, bounds.getRightPosition(child))
        assertEquals(92, bounds.getLeftPosition(child))
    }

    @Test
    fun documentIsOpenedFromTheUri() {
        val file = File(context.cacheDir, "doc.pdf").apply { writeText("%PDF-1.4") }
        val document = CaptureAdapter(0, Uri.fromFile(file)).createDocument(context, PdfiumCore(), null)
        // The stub core reads the whole descriptor, so the document holds exactly the bytes
        // written above.
        assertArrayEquals("%PDF-1.4".toByteArray(), document.bytes)
        // A Uri to an absent file must fail with FileNotFoundException rather than give an empty
        // document.
        assertThrows(FileNotFoundException::class.java) {
            CaptureAdapter(0, Uri.fromFile(File(context.cacheDir, "missing.pdf"))).createDocument(context, PdfiumCore(), null)
        }
    }

    @Test
    fun editTextAdapterHoldsAHelperForTheField() {
        val field = EditText(context)
        val adapter = CaptureAdapter(field)
        assertEquals(10, adapter.kind)
        assertSame(field, (adapter.target as EditTextHelper).editText)
    }

    /**
     * Booleans and Ints go in as typed extras and any other value as its string; the result is a
     * set, so the order of the arguments is not checked.
     */
    private fun flags(vararg extras: Pair<String, Any>): Set<String> {
        val intent = Intent()
        for ((name, value) in extras) {
            when (value) {
                is Boolean -> intent.putExtra(name, value)
                is Int -> intent.putExtra(name, value)
                else -> intent.putExtra(name, value.toString())
            }
        }
        return CaptureAdapter.fromIntent(intent).toArgumentArray().toSet()
    }

    @Test
    fun intentExtrasBecomeEngineFlags() {
        // A false boolean and a zero port produce no flags.
        assertEquals(emptySet<String>(), flags("trace-startup" to false, "vm-service-port" to 0))
        // enable-impeller is written with its value even when that value is false, unlike
        // trace-startup.
        assertEquals(
            setOf("--trace-startup", "--vm-service-port=8181", "--enable-impeller=false", "--profile-microtasks"),
            flags("trace-startup" to true, "vm-service-port" to 8181, "enable-impeller" to false, "profile-microtasks" to false)
        )
        // String extras pass through as name=value.
        assertEquals(
            setOf("--enable-impeller=true", "--trace-skia-allowlist=skia.gpu", "--dart-flags=--verbose"),
            flags("enable-impeller" to true, "trace-skia-allowlist" to "skia.gpu", "dart-flags" to "--verbose")
        )
    }

    @Test
    fun partitionsHoldEveryItem() {
        // The count rounds up: 5 items at 2 per partition need 3, while 4 items divide evenly into
        // 2.
        assertEquals(3, CaptureAdapter.countPartitions(5, 2))
        assertEquals(2, CaptureAdapter.countPartitions(4, 2))
    }
}
