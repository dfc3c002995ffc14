/*
 * Adapts VpnTrafficProbe.controlConnection into a URL-to-connection function by handing each URL
 * to the probe unchanged.
 */
package ru.ixnorio.app

import java.net.HttpURLConnection
import java.net.URL

internal class ChooseCountryControlConnection(
    private val probe: VpnTrafficProbe,
) : (URL) -> HttpURLConnection {
    override fun invoke(url: URL): HttpURLConnection {
        return probe.controlConnection(url)
    }
}
