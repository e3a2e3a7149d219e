package connectivity

import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** Tells which transports the active network uses. */
class ConnectivityChecker(val manager: ConnectivityManager) {
    companion object {
        private val TRANSPORTS = listOf(
            NetworkCapabilities.TRANSPORT_WIFI to "wifi",
            NetworkCapabilities.TRANSPORT_ETHERNET to "ethernet",
            NetworkCapabilities.TRANSPORT_VPN to "vpn",
            NetworkCapabilities.TRANSPORT_CELLULAR to "mobile",
            NetworkCapabilities.TRANSPORT_BLUETOOTH to "bluetooth"
        )

        /** The names of the transports of [caps], or ["none"] when it has none of them. */
        @JvmStatic
        fun describeCapabilities(caps: NetworkCapabilities?): List<String> {
            val names = TRANSPORTS.filter { caps != null && caps.hasTransport(it.first) }.map { it.second }
            return names.ifEmpty { listOf("none") }
        }
    }
}
