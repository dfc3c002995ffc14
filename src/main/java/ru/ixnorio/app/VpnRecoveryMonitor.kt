/*
 * Watches the phone's non-VPN networks and screen unlocks and, while the tunnel is connected,
 * checks VPN traffic and repairs it on a single worker thread. Scheduling runs on the main-thread
 * handler: requestCheck debounces one-off checks, and periodicCheck repeats every five minutes.
 * runCheck filters by settings, pause state, RecoverySchedule timing and the shared
 * app.repairInProgress flag before recover drives AutoRecoveryFlow. A generation counter
 * identifies the current command; cancelPending and disconnect bump it, so older work sees a
 * mismatch and stops. Results pass through reportResult, which drops them when the command or
 * network version has moved on.
 */
package ru.ixnorio.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config

class VpnRecoveryMonitor(private val app: IxnoRioApplication) {
    private val prefs: SharedPreferences = app.getSharedPreferences("vpn_recovery", Context.MODE_PRIVATE)
    /**
     * All check runnables and status callbacks are posted here, so scheduling and removeCallbacks
     * happen in main-thread order.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One thread, so a recovery and a disconnect teardown never run at the same time on this
     * executor.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val budget = RecoveryBudget()
    /**
     * Command id. cancelPending increments it, and runCheck captures it as the operation that
     * later steps compare against.
     */
    private val generation = AtomicLong()
    private val networkProof = NetworkProof()
    /**
     * Each status write takes a new revision, and a posted callback delivers only if it is still
     * the newest. For example, writes with revisions 5 and 6 are both posted, but when the first
     * runs, get() returns 6, so only the second value reaches listener.
     */
    private val statusRevision = AtomicLong()
    private val statusLock = Any()
    /**
     * elapsedRealtime of the last started check, fed to RecoverySchedule.delay; written only in
     * runCheck on the main thread.
     */
    private var lastCheck = -RecoverySchedule.INTERVAL_MS
    @Volatile var listener: ((String) -> Unit)? = null
    @Volatile var status = "Передача данных через VPN ещё не проверена"
        /**
         * The lock keeps the field write and the revision increment paired when several threads
         * set status.
         */
        private set(value) {
            synchronized(statusLock) {
                field = value
                val revision = statusRevision.incrementAndGet()
                handler.post { if (statusRevision.get() == revision) listener?.invoke(value) }
            }
        }

    var enabled: Boolean
        get() = prefs.getBoolean("enabled", true)
        set(value) {
            prefs.edit().putBoolean("enabled", value).apply()
            // Turning this off does not remove a queued check, because runCheck returns early when
            // disabled. Rescheduling removes the periodic run and re-posts it only if
            // periodicAllowed still passes.
            if (value) requestCheck() else handler.post { schedulePeriodic() }
        }
    var periodicEnabled: Boolean
        get() = prefs.getBoolean("periodic_enabled", false)
        set(value) {
            prefs.edit().putBoolean("periodic_enabled", value).apply()
            handler.post { schedulePeriodic() }
        }

    /**
     * Captured before a check and compared later through sameNetwork or reportNetwork, so results
     * from an older network can be rejected.
     */
    fun networkVersion(): Long = networkProof.snapshot()
    fun sameNetwork(version: Long): Boolean = networkProof.current(version)
    /**
     * Called from ConnectivityManager callbacks. The status update is handed to
     * networkProof.changed, then a fresh check is requested.
     */
    private fun networkChanged() {
        networkProof.changed {
            if (app.connected) status = "Сеть изменилась. Доступ через VPN не подтверждён."
        }
        requestCheck()
    }

    /**
     * Publishing on the main thread orders the generation test with cancelPending's removals;
     * results from a superseded command are silently dropped.
     */
    private fun reportResult(operation: Long, network: Long, message: String) {
        handler.post {
            if (!isCurrent(operation)) return@post
            reportNetwork(network, message)
        }
    }

    /**
     * Returns whether networkProof accepted the version. If it refused, the message is replaced
     * with the network-changed notice (only while connected) and a new check is queued.
     */
    fun reportNetwork(network: Long, message: String): Boolean {
        val accepted = networkProof.publish(network) { status = message }
        if (!accepted) {
            if (app.connected) status = "Сеть изменилась. Доступ через VPN не подтверждён."
            requestCheck()
        }
        return accepted
    }

    fun isCurrent(operation: Long) = generation.get() == operation
    fun commandVersion(): Long = generation.get()
    /**
     * Besides returning the new id, this makes any in-flight recover fail wanted() and turns its
     * pending result stale.
     */
    fun cancelPending(): Long {
        val operation = generation.incrementAndGet()
        handler.post {
            handler.removeCallbacks(check)
            handler.removeCallbacks(periodicCheck)
        }
        return operation
    }
    fun report(message: String) { status = message }
    /**
     * done receives true when the teardown threw nothing; it is not called if another command
     * supersedes this one.
     */
    fun disconnect(done: (Boolean) -> Unit) {
        val operation = cancelPending()
        lateinit var stop: Runnable
        // Retries until no repair is running, then stops the tunnel on the worker thread.
        stop = Runnable {
            if (generation.get() != operation) return@Runnable
            // Claiming repairInProgress keeps teardown from overlapping a recover, and polls every
            // 250 ms until the flag is free.
            if (!app.repairInProgress.compareAndSet(false, true)) {
                handler.postDelayed(stop, 250)
                return@Runnable
            }
            worker.execute {
                val success = runCatching {
                    // Checked again on the worker because a newer command may have arrived while
                    // this was queued.
                    if (generation.get() == operation) {
                        app.setTunnelState(Tunnel.State.DOWN, null)
                        app.activeConfig = null
                    }
                }.isSuccess
                // Released whether or not teardown succeeded, since runCatching absorbs the
                // exception.
                app.repairInProgress.set(false)
                handler.post { if (generation.get() == operation) done(success) }
            }
        }
        handler.post(stop)
    }

    /**
     * check passes itself as the retry, so a deferred check re-posts the same runnable that
     * requestCheck and cancelPending can remove.
     */
    private val check: Runnable = Runnable { runCheck(check) }
    private val periodicCheck = object : Runnable {
        override fun run() {
            if (!periodicAllowed()) return
            // Null retry means a periodic run that must wait is skipped, not re-posted; the next
            // cycle comes from schedulePeriodic.
            runCheck(null, periodic = true)
            schedulePeriodic()
        }
    }

    private fun periodicAllowed() = RecoverySchedule.periodicAllowed(
        enabled,
        periodicEnabled,
        app.connected,
        app.api.hasSession(),
        app.connectedDeviceId,
    )

    private fun schedulePeriodic() {
        handler.removeCallbacks(periodicCheck)
        if (periodicAllowed()) {
            handler.postDelayed(periodicCheck, RecoverySchedule.PERIODIC_INTERVAL_MS)
        }
    }

    private fun runCheck(retry: Runnable?, periodic: Boolean = false) {
        // A non-null pause record means the user paused the VPN, so no check runs.
        if (!enabled || !app.connected || VpnPauseStore(app).load() != null) return
        val now = SystemClock.elapsedRealtime()
        val delay = RecoverySchedule.delay(now, lastCheck, app.repairInProgress.get())
        if (delay > 0) {
            retry?.let { handler.postDelayed(it, delay) }
            return
        }
        // The flag is claimed here on the main thread and released in the worker's finally, so it
        // is held for the whole recover call.
        if (!app.repairInProgress.compareAndSet(false, true)) {
            retry?.let { handler.postDelayed(it, 1000) }
            return
        }
        lastCheck = now
        // Captured before queuing, so a cancelPending after this point makes the recovery stale.
        val operation = generation.get()
        worker.execute { try { recover(operation, periodic) } finally { app.repairInProgress.set(false) } }
    }
    fun requestCheck() {
        handler.post {
            handler.removeCallbacks(check)
            // The 4-second delay plus the removal above collapses a burst of requests, such as
            // several network callbacks, into one check.
            if (enabled && app.connected) handler.postDelayed(check, 4_000L)
            schedulePeriodic()
        }
    }

    fun start() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Only non-VPN internet networks are tracked, so the tunnel's own network never triggers a
        // recheck.
        connectivity.registerNetworkCallback(
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build(),
            object : ConnectivityManager.NetworkCallback() {
                // Last known validation state per network, so only real changes trigger a recheck.
                private val validated = mutableMapOf<Network, Boolean>()
                override fun onAvailable(network: Network) = networkChanged()
                override fun onLost(network: Network) {
                    validated.remove(network)
                    networkChanged()
                }
                override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                    val isValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    // put returns the previous value, and null never equals a Boolean, so the
                    // first capabilities event for a network always counts. For example, a first
                    // validated=true event gives null != true and calls networkChanged.
                    if (validated.put(network, isValidated) != isValidated) networkChanged()
                }
            },
        )
        val screenUnlocked = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = requestCheck()
        }
        val unlockFilter = IntentFilter(Intent.ACTION_USER_PRESENT)
        // From Android 13 the receiver is registered with RECEIVER_NOT_EXPORTED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(screenUnlocked, unlockFilter, Context.RECEIVER_NOT_EXPORTED)
        } else app.registerReceiver(screenUnlocked, unlockFilter)
    }

    private fun recover(operation: Long, periodic: Boolean) {
        // Taken before any work, so the final message is published only if no network change
        // happened in between.
        val network = networkVersion()
        try {
            val device = app.connectedDeviceId ?: return
            val session = app.api.sessionMarker()
            // Still wanted only while no newer command exists and the session marker and device
            // match what was captured here.
            fun wanted() = generation.get() == operation && app.api.hasSession() && app.api.sessionMarker() == session && app.connectedDeviceId == device
            // A non-null prepare result means VPN permission is not granted, so nothing is
            // touched.
            if (!enabled || !app.connected || !wanted() || GoBackend.VpnService.prepare(app) != null) return
            if (periodic && !periodicAllowed()) return
            status = "Проверяем доступ через VPN…"
            val probe = VpnTrafficProbe(app)
            val oldConfig = app.activeConfig ?: return
            val oldRouting = app.appliedRouting
            var replacement: Config? = null
            val result = AutoRecoveryFlow.run(object : AutoRecoveryFlow.Actions {
                override fun current() = wanted() && GoBackend.VpnService.prepare(app) == null
                override fun network() = probe.hasUnderlyingNetwork(periodic)
                override fun probe(): VpnRepairFlow.Probe {
                    // During a periodic run, a network change is reported as a probe result
                    // instead of probing the new network.
                    if (periodic && !sameNetwork(network)) return VpnRepairFlow.Probe.NETWORK_CHANGED
                    return probe.check()
                }
                override fun settle() = Thread.sleep(2_000)
                override fun acquireAttempt() = budget.acquire(SystemClock.elapsedRealtime())
                override fun prepare() {
                    // The replacement profile is fetched through the probe's control connection.
                    replacement = app.api.withConnection(probe::controlConnection) {
                        VpnProfileLoader(app, app.api).prepare(device).second
                    }
                    // After the download, a periodic run that is no longer allowed, has moved
                    // networks or lost its underlying network aborts with an IOException.
                    if (periodic && (!periodicAllowed() || !sameNetwork(network) || !network())) {
                        throw IOException("Periodic recovery no longer eligible")
                    }
                }
                override fun stop() { app.setTunnelState(Tunnel.State.DOWN, null); app.activeConfig = null }
                override fun start() {
                    // Relies on prepare having stored replacement first.
                    app.setTunnelState(Tunnel.State.UP, replacement!!)
                    app.activeConfig = replacement
                    app.appliedRouting = SplitRoutingPreferences.load(app)
                }
                // Brings the tunnel down, then restores the old config and routing only while
                // still current. If it is superseded after going up, it stops again. Any exception
                // yields false.
                override fun rollback(): Boolean = runCatching {
                    app.setTunnelState(Tunnel.State.DOWN, null)
                    if (!current()) return@runCatching false
                    app.setTunnelState(Tunnel.State.UP, oldConfig)
                    if (!current()) { stop(); return@runCatching false }
                    app.activeConfig = oldConfig
                    app.appliedRouting = oldRouting
                    true
                }.getOrDefault(false)
            })
            reportResult(operation, network, when (result) {
                AutoRecoveryFlow.Result.HEALTHY -> "Трафик через VPN проверен"
                AutoRecoveryFlow.Result.RESTORED -> "Соединение восстановлено, трафик проверен"
                AutoRecoveryFlow.Result.NO_NETWORK -> "Ожидаем интернет на телефоне"
                AutoRecoveryFlow.Result.LIMITED -> "Повторные попытки ограничены. Доступна кнопка «Починить VPN»"
                AutoRecoveryFlow.Result.FAILED -> "Автовосстановление не завершено. Нажмите «Починить VPN»"
                AutoRecoveryFlow.Result.UNVERIFIED -> "Доступ к интернету через VPN не подтверждён"
                AutoRecoveryFlow.Result.ROLLED_BACK -> "Возвращён прежний профиль. Нажмите «Починить VPN»"
                AutoRecoveryFlow.Result.CANCELLED -> "Автовосстановление отменено"
            })
        } catch (e: Exception) {
            // If the session is gone, the tunnel is forced down and a failure of that shutdown is
            // ignored.
            if (!app.api.hasSession()) runCatching { app.setTunnelState(Tunnel.State.DOWN, null) }
            reportResult(operation, network, "Не удалось завершить автопроверку. Нажмите «Починить VPN»")
        }
    }
}
