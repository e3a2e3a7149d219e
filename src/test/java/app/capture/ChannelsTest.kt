/*
 * Robolectric tests of CaptureAdapter as a channel handler, a database result sink, a text message
 * handler and a cipher source, each picked by the second constructor argument. RecordingResult
 * turns each channel reply into a line of text, so a test compares the whole reply sequence at
 * once. capabilities builds shadow NetworkCapabilities with the chosen transports.
 */
package app.capture

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import channel.ChannelCall
import channel.ChannelResult
import connectivity.ConnectivityChecker
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import securestorage.CipherStorage
import java.nio.ByteBuffer
import javax.crypto.Cipher

@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    /** Records each reply as a line of text. */
    private class RecordingResult : ChannelResult {
        /**
         * Replies are kept in arrival order, so both their content and their order are asserted.
         */
        val replies = ArrayList<String>()

        override fun success(result: Any?) {
            replies.add("success $result")
        }

        override fun error(code: String, message: String?, details: Any?) {
            replies.add("error $code $message $details")
        }

        override fun notImplemented() {
            replies.add("notImplemented")
        }
    }

    /**
     * A new shadow instance has no transports, and each given transport is added through its
     * shadow.
     */
    private fun capabilities(vararg transports: Int): NetworkCapabilities =
        ShadowNetworkCapabilities.newInstance().also { caps -> transports.forEach { shadowOf(caps).addTransportType(it) } }

    @Test
    fun checkAnswersTheActiveNetworksTransports() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        // The shadow manager reports wifi for the active network, so check should reply [wifi].
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities(NetworkCapabilities.TRANSPORT_WIFI))
        val adapter = CaptureAdapter(0, ConnectivityChecker(manager))
        val result = RecordingResult()
        adapter.onMethodCall(ChannelCall("check"), result)
        // A method name other than check gets notImplemented, not an error.
        adapter.onMethodCall(ChannelCall("listen"), result)
        assertEquals(listOf("success [wifi]", "notImplemented"), result.replies)
    }

    @Test
    fun transportsAreNamedOrNone() {
        // Names follow the TRANSPORTS table order (wifi, vpn, mobile), not the order in which the
        // transports were added.
        assertEquals(
            listOf("wifi", "vpn", "mobile"),
            ConnectivityChecker.describeCapabilities(
                capabilities(NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_VPN, NetworkCapabilities.TRANSPORT_WIFI)
            )
        )
        // USB is not in the table, so it counts as no transport and yields none, the same as null
        // capabilities.
        assertEquals(listOf("none"), ConnectivityChecker.describeCapabilities(capabilities(NetworkCapabilities.TRANSPORT_USB)))
        assertEquals(listOf("none"), ConnectivityChecker.describeCapabilities(null))
    }

    @Test
    fun databaseResultsGoToTheChannel() {
        val result = RecordingResult()
        val adapter = CaptureAdapter(0, result)
        adapter.error("locked", hashMapOf("table" to "items"))
        adapter.success(7)
        // The error code comes out as sqlite_error, and the message and details pass through
        // unchanged.
        assertEquals(listOf("error sqlite_error locked {table=items}", "success 7"), result.replies)
    }

    @Test
    fun messageIsDecodedAsText() {
        val adapter = CaptureAdapter(0, null)
        // The non-ASCII é shows that the bytes are decoded as UTF-8.
        adapter.onMessage(ByteBuffer.wrap("héllo".toByteArray()), null)
        assertEquals("héllo", adapter.target)
    }

    @Test
    fun obtainedCipherEncryptsWhatTheKeysCipherDecrypts() {
        val storage = CipherStorage()
        val encrypt = CaptureAdapter(0, storage).obtain("token") as Cipher
        val secret = encrypt.doFinal("secret".toByteArray())
        // Decrypting with the same name and the encrypting cipher's IV gives back the plaintext,
        // so obtain used the key stored under token.
        assertArrayEquals("secret".toByteArray(), storage.open("token", encrypt.iv).doFinal(secret))
    }
}
