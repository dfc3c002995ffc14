/*
 * Exposes the probe's controlConnection as a URL-to-connection function, passing each URL through
 * to the probe unchanged.
 */
package ru.ixnorio.app

import java.net.HttpURLConnection
import java.net.URL

internal class SendRepairControlConnection(
    private val probe: VpnTrafficProbe,
) : (URL) -> HttpURLConnection {
    override fun invoke(url: URL): HttpURLConnection {
        return probe.controlConnection(url)
    }
}
