/*
 * Holds process-wide VPN state and owns the tunnel backend, the API client and the recovery
 * monitor, each created lazily on first use. The tunnel callback mirrors backend state into
 * connected and feeds the recovery monitor. setTunnelState routes every change through stopGuard,
 * which the callback consults to tell requested stops from other ones.
 */
package ru.ixnorio.app

import android.app.Application
import java.util.concurrent.atomic.AtomicBoolean
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config
import org.json.JSONObject

class IxnoRioApplication : Application() {
    @Volatile var connected: Boolean = false
    @Volatile var activeConfig: Config? = null
    @Volatile var appliedRouting: SplitRoutingPolicy? = null
    var account: JSONObject? = null
    var selectedCountry: String? = null
    var checkoutOperation: String? = null
    @Volatile var connectedDeviceId: String? = null
    private val stopGuard = TunnelStopGuard()

    internal val api by lazy { IxnoRioApi(this) }
    internal val recovery by lazy { VpnRecoveryMonitor(this) }
    val backend by lazy { GoBackend(applicationContext) }

    val tunnel = object : Tunnel {
        override fun getName(): String = "IxnoRio"
        override fun onStateChange(newState: Tunnel.State) {
            connected = newState == Tunnel.State.UP
            // Coming UP only means the interface is up, so a traffic check is requested right
            // after the status report.
            if (newState == Tunnel.State.UP) {
                recovery.report(
                    "VPN включён. Передача данных ещё не проверена.",
                )
                recovery.requestCheck()
            }
            // A DOWN that the guard did not expect drops the stored config and routing and cancels
            // pending recovery work.
            if (newState == Tunnel.State.DOWN && !stopGuard.expected()) {
                activeConfig = null
                appliedRouting = null
                recovery.cancelPending()
                recovery.report(
                    "VPN остановлен. Для подключения нажмите основную кнопку.",
                )
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        ReminderNotifications.schedule(this)
        recovery.start()
    }

    internal fun setTunnelState(state: Tunnel.State, config: Config?): Tunnel.State =
        stopGuard.stopping { backend.setState(tunnel, state, config) }
    val repairInProgress = AtomicBoolean(false)
}
