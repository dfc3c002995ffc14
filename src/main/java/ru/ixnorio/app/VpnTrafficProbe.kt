/*
 * Decides whether a VPN network is carrying traffic and whether a non-VPN path exists, using the
 * device's networks as reported by ConnectivityManager. check waits briefly for a VPN network and
 * fetches two fixed HTTPS probe addresses over it. It maps the outcome to a VpnRepairFlow.Probe,
 * asking recovery whether the network changed during the probe. controlConnection lets
 * ControlNetworkChoice pick a network for one fixed HTTPS host and opens the connection bound to
 * that network. hasUnderlyingNetwork reports whether any non-VPN internet network exists.
 */
package ru.ixnorio.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import javax.net.ssl.HttpsURLConnection

class VpnTrafficProbe(context: Context) {
    private val manager = context.getSystemService(ConnectivityManager::class.java)
    /**
     * The application context must be a IxnoRioApplication, or construction fails with a
     * ClassCastException.
     */
    private val recovery = (context.applicationContext as IxnoRioApplication).recovery

    /**
     * A network counts only if it has internet capability and no VPN transport. With
     * requireValidated it must also be validated and use Wi-Fi or cellular, so a validated
     * Ethernet network passes only when requireValidated is false. Networks with null capabilities
     * never count.
     */
    fun hasUnderlyingNetwork(requireValidated: Boolean = false): Boolean =
        manager.allNetworks.any { network ->
            manager.getNetworkCapabilities(network)?.let { capabilities ->
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                    (!requireValidated ||
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                    (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)))
            } == true
        }

    fun controlConnection(url: URL): HttpURLConnection {
        // Any other scheme, host or port throws IllegalArgumentException; a port of -1 means the
        // URL names no explicit port.
        require(url.protocol == "https" && url.host == "vpn-service.example" && url.port in listOf(-1, 443))
        // Networks with null capabilities are dropped here, so the index chosen below refers to
        // this filtered list, which keeps each network paired with its candidate.
        val networks = manager.allNetworks.mapNotNull { network ->
            manager.getNetworkCapabilities(network)?.let {
                network to ControlNetworkChoice.Candidate(
                    it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                    it.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
                    it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                )
            }
        }
        // A null index means no candidate was chosen, and that is reported as an IOException.
        val index = ControlNetworkChoice.index(networks.map { it.second })
            ?: throw IOException("Нет доступной сети")
        return networks[index].first.openConnection(url) as HttpURLConnection
    }

    fun check(): VpnRepairFlow.Probe {
        // This is captured before probing so that a network switch during the probe yields
        // NETWORK_CHANGED rather than WORKING or FAILED.
        val expected = recovery.networkVersion()
        var network = findVpnNetwork()
        var attempts = 0
        // There are at most five lookups, 250 ms apart, so the calling thread may block for about
        // one second.
        while (network == null && attempts < 4) {
            Thread.sleep(250)
            network = findVpnNetwork()
            attempts++
        }
        if (network == null) return VpnRepairFlow.Probe.UNAVAILABLE
        for (address in listOf(
            "https://www.gstatic.com/generate_204",
            "https://captive.apple.com/hotspot-detect.html"
        )) {
            // A SecurityException ends the whole probe as UNAVAILABLE, while any other failure
            // moves on to the next address.
            val connection = try {
                network.openConnection(URL(address)) as HttpsURLConnection
            } catch (_: SecurityException) {
                return VpnRepairFlow.Probe.UNAVAILABLE
            } catch (_: Exception) {
                continue
            }
            try {
                connection.connectTimeout = 2_500
                connection.readTimeout = 2_500
                // With redirects off, a redirect is judged by its own status code instead of by
                // its target.
                connection.instanceFollowRedirects = false
                connection.useCaches = false
                connection.setRequestProperty("Cache-Control", "no-store")
                val code = connection.responseCode
                // The body is read only for status 200; every other code is judged with an empty
                // body.
                val body = if (code == 200) {
                    // Only the first 512 characters of the body are needed
                    connection.inputStream.bufferedReader().use { reader ->
                        val buffer = CharArray(512)
                        var length = 0
                        // A single read may return fewer characters, so reading repeats until 512
                        // are collected or the stream ends.
                        while (length < 512) {
                            val read = reader.read(buffer, length, 512 - length)
                            if (read < 0) break
                            length += read
                        }
                        String(buffer, 0, length)
                    }
                } else {
                    ""
                }
                // The first accepted address ends the probe; later addresses are not tried.
                if (TrafficResponse.accepted(URL(address).host, code, body)) {
                    return if (recovery.sameNetwork(expected)) {
                        VpnRepairFlow.Probe.WORKING
                    } else {
                        VpnRepairFlow.Probe.NETWORK_CHANGED
                    }
                }
            } catch (_: SecurityException) {
                return VpnRepairFlow.Probe.UNAVAILABLE
            } catch (_: Exception) {
                // ничего не делаем, переходим к следующему адресу или возврату FAILED
            } finally {
                // This runs on every exit from the try, including the early returns.
                connection.disconnect()
            }
        }
        // This is reached only when no address was accepted.
        return if (recovery.sameNetwork(expected)) {
            VpnRepairFlow.Probe.FAILED
        } else {
            VpnRepairFlow.Probe.NETWORK_CHANGED
        }
    }

    private fun findVpnNetwork(): Network? =
        manager.allNetworks.firstOrNull {
            // If several VPN networks exist, the order of allNetworks decides which one is used.
            manager.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
}
