/*
 * The host's part under Robolectric, used by the start command and the tests alike: what a phone
 * has and Robolectric lacks. It starts the service stand-in, installs the device keystore
 * stand-in, sets Settings.Global.BOOT_COUNT, gives ConnectivityManager a validated Wi-Fi network
 * and the tunnel's VPN network, and has the VPN permission granted as a phone has after its first
 * prompt.
 */
package ru.ixnorio.app.host

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.provider.Settings
import java.security.Security
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowVpnService

object Host {
    lateinit var wifi: Network
    lateinit var vpn: Network

    fun start() {
        StandInService.start()
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(KeyStoreStandIn())
        val context: Context = RuntimeEnvironment.getApplication()
        ShadowVpnService.setPrepareResult(null)
        Settings.Global.putInt(context.contentResolver, Settings.Global.BOOT_COUNT, 1)
        val manager = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        manager.clearAllNetworks()
        wifi = network(manager, 100, NetworkCapabilities.TRANSPORT_WIFI, ConnectivityManager.TYPE_WIFI, NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        vpn = network(manager, 101, NetworkCapabilities.TRANSPORT_VPN, ConnectivityManager.TYPE_VPN)
    }

    private fun network(manager: org.robolectric.shadows.ShadowConnectivityManager, id: Int, transport: Int, type: Int, vararg capabilities: Int): Network {
        val network = ShadowNetwork.newInstance(id)
        @Suppress("DEPRECATION")
        manager.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        capabilities.forEach { shadowOf(caps).addCapability(it) }
        manager.setNetworkCapabilities(network, caps)
        return network
    }
}
