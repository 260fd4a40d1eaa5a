package com.velmeren.isskit.Helpers

import java.net.NetworkInterface
import java.util.Collections
import java.util.Date
import java.util.Locale

/**
 * Helper class, containing various network-related utilities.
 */
object NetworkHelper {
    const val LOCALHOST_IP_ADDRESS = "127.0.0.1"
    const val IP_REFRESH_INTERVAL_MS = 1000L // how often should device's IP address be updated

    private var sLastIpAddress: String = ""
    private var lastIpRefreshTimeMs: Long = 0
    private var sLastUseIPv4: Boolean = true

    /**
     * Detects and returns first available IP address on the device. Getting the address is pretty expensive,
     * so it will be refreshed at most once per {@link NetworkHelper#IP_REFRESH_INTERVAL_MS}.
     *
     * @param useIPv4 Boolean to determine return IPV4 or IPV6 (where applicable)
     * @return IP address, or empty string if no address is available.
     */
    @JvmStatic
    fun getIPAddress(useIPv4: Boolean): String {
        // Cached results are reused for IP_REFRESH_INTERVAL_MS after a lookup, and an empty result
        // is cached the same way.
        val futureTime = Date().time

        if (useIPv4 == sLastUseIPv4 && futureTime - lastIpRefreshTimeMs < IP_REFRESH_INTERVAL_MS) {
            return sLastIpAddress
        }

        // The list is sorted, so the first entry is the lowest address in string order, not
        // necessarily the primary interface.
        sLastIpAddress = getIPAddresses(useIPv4).let {
            if (it.isEmpty()) "" else it[0]
        }
        lastIpRefreshTimeMs = futureTime
        sLastUseIPv4 = useIPv4
        return sLastIpAddress
    }

    fun getIPAddresses(useIPv4: Boolean): List<String> {
        val addresses = mutableListOf<String>()
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement() as NetworkInterface
                val elements = networkInterface.inetAddresses
                while (elements.hasMoreElements()) {
                    val elementAddress = elements.nextElement()
                    // Validate that the address is not a loopback address
                    if (elementAddress.isLoopbackAddress) {
                        continue
                    }
                    val ipAddress: String = elementAddress.hostAddress
                    // Filter for address type by determining whether or not the character ':' is present.
                    // IPv6 addresses will contain ':'
                    val isIPv4 = !ipAddress.contains(":")
                    // IPv6 addresses may carry a zone suffix such as "fe80::1%wlan0"; it is cut
                    // off before the address is kept.
                    val hasSpecialSuffix = ipAddress.indexOf('%') >= 0
                    when {
                        useIPv4 && isIPv4 -> addresses.add(ipAddress)
                        !useIPv4 && !isIPv4 -> {
                            // Drop IPv6 zone index suffix
                            val delimitedIp =
                                if (hasSpecialSuffix) ipAddress.substring(0, ipAddress.indexOf('%')) else ipAddress
                            // Upper-casing keeps IPv6 hex digits consistent, so the same address
                            // always compares and sorts the same way.
                            addresses.add(delimitedIp.uppercase(Locale.US))
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            // It's okay to fail here
        }
        // If listing interfaces throws, any addresses collected so far are still sorted and
        // returned.
        Collections.sort(addresses)
        return addresses
    }
}
