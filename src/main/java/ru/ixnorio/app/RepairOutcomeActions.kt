/*
 * Supplies VpnRepairFlow with the steps of one repair attempt, bound to that attempt's operation,
 * session, device and prior tunnel state. prepare stores a prepared payload and config in the
 * shared reference, and reconnect later brings that config up. rollback restores the config and
 * routing policy captured before the attempt. Every tunnel change is fenced by current(), so an
 * attempt that has gone stale stops instead of changing the tunnel.
 */
package ru.ixnorio.app

import kotlin.jvm.internal.Ref
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config
import org.json.JSONObject

class RepairOutcomeActions(
    private val activity: MainActivity,
    private val operation: Ref.LongRef,
    private val session: String,
    private val device: String,
    private val trafficProbe: VpnTrafficProbe,
    private val prepared: Ref.ObjectRef<Pair<JSONObject, Config>?>,
    private val wasUp: Boolean,
    private val previous: Config?,
    private val previousPolicy: SplitRoutingPolicy,
) : VpnRepairFlow.Actions {
    // The repair is still valid only while the same operation, session and device are active
    // and VPN permission is granted.
    override fun current(): Boolean =
        activity.app.recovery.isCurrent(operation.element) &&
            activity.api.hasSession() &&
            activity.api.sessionMarker() == session &&
            activity.chosenDevice == device &&
            GoBackend.VpnService.prepare(activity) == null

    /**
     * Takes the tunnel down and clears the recorded active config, so nothing is left marked as
     * applied.
     */
    override fun cancel() {
        activity.app.setTunnelState(Tunnel.State.DOWN, null)
        activity.app.activeConfig = null
    }

    override fun hasNetwork(): Boolean = trafficProbe.hasUnderlyingNetwork()

    override fun prepare() {
        // Runs prepareVpn over the probe's control connection and keeps the result for reconnect,
        // which reads it with !! and so needs prepare to have run first.
        prepared.element =
            activity.api.withConnection(trafficProbe::controlConnection) {
                activity.prepareVpn(device)
            }
    }

    /**
     * Reports the tunnel state captured at construction, not a live check.
     */
    override fun isConnected(): Boolean = wasUp

    override fun probe(): VpnRepairFlow.Probe = trafficProbe.check()

    override fun reconnect() {
        // current() is checked before the tunnel goes down and again before it comes up, since
        // either step can outlast the attempt; a stale attempt throws instead.
        checkTunnel()
        activity.app.setTunnelState(Tunnel.State.DOWN, null)
        checkTunnel()
        activity.app.setTunnelState(Tunnel.State.UP, prepared.element!!.second)
        activity.app.activeConfig = prepared.element!!.second
        // After the new config is up, records the saved routing preferences as the applied
        // routing.
        activity.app.appliedRouting = SplitRoutingPreferences.load(activity)
    }

    override fun rollback(): Boolean {
        // Restores only if the tunnel was up before, a previous config exists and the attempt is
        // still current; it returns false in every other case and on any exception.
        if (!wasUp || previous == null || !current()) return false
        return try {
            activity.app.setTunnelState(Tunnel.State.DOWN, null)
            if (!current()) return false
            activity.app.setTunnelState(Tunnel.State.UP, previous)
            // If the attempt goes stale while the old config is coming up, the tunnel is taken
            // down again rather than left running.
            if (!current()) {
                cancel()
                return false
            }
            activity.app.activeConfig = previous
            activity.app.appliedRouting = previousPolicy
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Throws IllegalStateException when the attempt is no longer current, which aborts reconnect.
     */
    private fun checkTunnel() {
        if (!current()) throw IllegalStateException("\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u043e\u0442\u043c\u0435\u043d\u0435\u043d\u043e")
    }
}
