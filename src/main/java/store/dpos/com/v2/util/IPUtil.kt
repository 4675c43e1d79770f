/*
 * Returns the first non-loopback address of the wanted family, IPv4 or not, across all interfaces,
 * or an empty string if none matches.
 */
package store.dpos.com.v2.util

import java.net.Inet4Address
import java.net.NetworkInterface

object IPUtil {
    fun getIPAddress(useIPv4: Boolean): String {
        for (networkInterface in NetworkInterface.getNetworkInterfaces()) {
            for (address in networkInterface.inetAddresses) {
                if (!address.isLoopbackAddress && (address is Inet4Address) == useIPv4) {
                    // Cuts a zone suffix such as %wlan0 off an IPv6 address.
                    return address.hostAddress.substringBefore('%')
                }
            }
        }
        return ""
    }
}
