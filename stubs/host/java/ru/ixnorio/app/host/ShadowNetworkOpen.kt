/*
 * The host's part under Robolectric: a phone's Network.openConnection, which Robolectric lacks.
 * It opens the URL on this machine, where the hosts file points the names at the stand-ins.
 */
package ru.ixnorio.app.host

import android.net.Network
import java.net.URL
import java.net.URLConnection
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class ShadowNetworkOpen : ShadowNetwork() {
    @Implementation
    fun openConnection(url: URL): URLConnection = url.openConnection()
}
