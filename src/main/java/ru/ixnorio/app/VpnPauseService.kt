/*
 * Runs a timed pause of the VPN as a foreground service, driven by a ticket kept in VpnPauseStore.
 * begin checks that the tunnel is up for the given device, saves a five-minute ticket and starts
 * the service with the ticket id as a nonce. onStartCommand accepts only a matching, still valid
 * ticket and posts tick. tick takes the shared repairInProgress flag, drops the tunnel once,
 * reports a countdown, and after the deadline hands reconnection to PauseResumeFlow. Every step
 * rechecks valid, and finish clears the ticket and stops the service on the main thread.
 */
package ru.ixnorio.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings

import java.util.UUID
import java.util.concurrent.Executors

import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config

class VpnPauseService : Service() {
    /**
     * Lazy so the store is built on first use in onStartCommand, after the service Context is
     * attached, not at construction.
     */
    private val store by lazy { VpnPauseStore(this) }
    private val handler = Handler(Looper.getMainLooper())
    /**
     * tick work runs here one task at a time, so the tunnel calls and network probe stay off the
     * main thread and never overlap.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private var ticket: VpnPauseTicket? = null
    /**
     * Recovery command version captured when the ticket is accepted; valid fails once app.recovery
     * no longer treats it as current.
     */
    private var operation = 0L
    /**
     * Volatile because onDestroy sets it on the main thread while worker tasks read it through
     * valid.
     */
    @Volatile private var destroyed = false
    private var wake: PowerManager.WakeLock? = null
    /**
     * Set after the first tunnel shutdown, so later ticks only count down instead of taking the
     * tunnel down again.
     */
    private var paused = false
    // Keeps the tunnel down until the ticket runs out, then brings it back up on the worker thread.
    private val tick = object : Runnable {
        override fun run() {
            val current = ticket ?: return
            if (!valid(current)) return finish("Пауза отменена. При необходимости включите VPN.")
            // Retries every 250 ms while another task holds the shared flag; the finally block
            // below releases it after every worker task, countdown ticks included.
            if (!app.repairInProgress.compareAndSet(false, true)) { handler.postDelayed(this, 250L); return }
            worker.execute {
                try {
                    if (!valid(current)) return@execute finish("Пауза отменена. При необходимости включите VPN.")
                    if (!paused) {
                        // Ends the pause without touching the tunnel if a different device's
                        // profile is connected.
                        if (app.connected && app.connectedDeviceId != current.device) return@execute finish("Другой профиль уже подключён")
                        app.setTunnelState(Tunnel.State.DOWN, null); app.activeConfig = null
                        paused = true
                    }
                    val remaining = current.remaining(SystemClock.elapsedRealtime())
                    // For example, 61 000 ms left shows 2 minutes. Ticks are at most 30 s apart,
                    // so 45 000 ms left schedules 30 000 and then 15 000, and the tick at or after
                    // the deadline falls through to resuming.
                    if (remaining > 0) {
                        // Minutes left, rounded up.
                        report("VPN приостановлен · осталось ${(remaining + 59_999) / 60_000} мин. Интернет может идти без VPN.")
                        handler.postDelayed(this, minOf(remaining, 30_000))
                        return@execute
                    }
                    report("Возобновляем VPN…")
                    // Read before reconnecting and passed to finish, which shows a network-changed
                    // notice instead of the result when reportNetwork does not accept it.
                    val network = app.recovery.networkVersion()
                    val probe = VpnTrafficProbe(this@VpnPauseService)
                    var prepared: Config? = null
                    val result = PauseResumeFlow.run(object : PauseResumeFlow.Actions {
                        override fun valid() = this@VpnPauseService.valid(current)
                        override fun permitted() = VpnService.prepare(this@VpnPauseService) == null
                        // Loads the device's profile config through app.api over the probe's
                        // control connection; connect dereferences prepared, so it relies on this
                        // having run first.
                        override fun prepare() { prepared = app.api.withConnection(probe::controlConnection) {
                            VpnProfileLoader(this@VpnPauseService, app.api).prepare(current.device).second
                        } }
                        override fun connect() { app.setTunnelState(Tunnel.State.UP, prepared!!); app.activeConfig = prepared; app.connectedDeviceId = current.device; app.appliedRouting = SplitRoutingPreferences.load(this@VpnPauseService) }
                        override fun disconnect() { app.setTunnelState(Tunnel.State.DOWN, null); app.activeConfig = null }
                        override fun probe(): VpnRepairFlow.Probe = probe.check()
                    })
                    finish(when (result) {
                        PauseResumeFlow.Result.RESTORED -> "Пауза завершена, трафик VPN проверен"
                        PauseResumeFlow.Result.PERMISSION_REQUIRED -> "Разрешение VPN изменилось. Откройте IxnoRio."
                        PauseResumeFlow.Result.UNVERIFIED -> "VPN включён, доступ к интернету пока не подтверждён"
                        PauseResumeFlow.Result.CANCELLED -> "Возобновление отменено"
                    }, network)
                } catch (_: Exception) {
                    // Any exception from preparing, connecting or probing ends the pause through
                    // finish, which also clears the ticket.
                    finish("Не удалось возобновить VPN. Откройте IxnoRio и нажмите «Починить VPN».")
                } finally { app.repairInProgress.set(false) }
            }
        }
    }

    val app: IxnoRioApplication get() = application as IxnoRioApplication
    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= 26) manager.createNotificationChannel(NotificationChannel(CHANNEL, "Пауза VPN", NotificationManager.IMPORTANCE_LOW))
        // Called at once because a service started with startForegroundService must enter the
        // foreground promptly, even when onStartCommand then rejects the intent.
        startForeground(ID, notification("Готовим паузу VPN…"))
    }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val saved = store.load()
        // Runs only for the intent whose nonce equals the stored ticket id, so intents left over
        // from an older pause stop the service.
        if (saved == null || saved.id != intent?.getStringExtra("nonce") || !valid(saved)) {
            // A matching but invalid ticket is removed; a ticket with a different id is left in
            // place.
            if (saved != null && saved.id == intent?.getStringExtra("nonce")) store.clear()
            stopSelf(); return START_NOT_STICKY
        }
        // A repeated start while a ticket is active is ignored, so tick is never posted twice.
        if (ticket != null) return START_REDELIVER_INTENT
        ticket = saved; operation = app.recovery.commandVersion()
        // The wake lock times out after six minutes, which covers the five-minute deadline set in
        // begin plus time to resume. onDestroy releases it earlier if it is still held.
        wake = getSystemService(PowerManager::class.java).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "IxnoRio:VpnPause").apply { acquire(6 * 60_000L) }
        handler.post(tick)
        return START_REDELIVER_INTENT
    }
    override fun onBind(intent: Intent?): IBinder? = null
    /**
     * Before onStartCommand sets ticket the operation check is skipped, since operation is not
     * captured yet. Afterwards a pause stays valid only while its command is current, its id is
     * still the stored one, and the ticket accepts the current uptime, boot count and session
     * marker.
     */
    fun valid(value: VpnPauseTicket) = !destroyed && (ticket == null || app.recovery.isCurrent(operation)) &&
        store.load()?.id == value.id && value.valid(SystemClock.elapsedRealtime(), boot(this), app.api.sessionMarker())
    private fun notification(message: String): Notification {
        // Tapping any pause notification opens MainActivity. setOnlyAlertOnce keeps the repeated
        // countdown updates silent after the first.
        val pending = PendingIntent.getActivity(this, ID, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val builder = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, CHANNEL) else Notification.Builder(this)
        return builder.setSmallIcon(R.drawable.ic_notification).setContentTitle("IxnoRio · пауза VPN").setContentText(message)
            .setContentIntent(pending).setOnlyAlertOnce(true).setOngoing(true).build()
    }
    /**
     * Reposts under the foreground ID, so each message replaces the previous countdown text.
     */
    private fun report(message: String) { app.recovery.report(message); getSystemService(NotificationManager::class.java).notify(ID, notification(message)) }
    /**
     * Posted to the main thread so the worker can call it; once onDestroy has run it does nothing.
     */
    private fun finish(message: String, networkVersion: Long? = null) { handler.post { if (destroyed) return@post
        // Clears the store only while it still holds this service's ticket.
        if (store.load()?.id == ticket?.id) store.clear()
        val networkAccepted = networkVersion?.let { app.recovery.reportNetwork(it, message) } ?: run { app.recovery.report(message); true }
        stopForeground(STOP_FOREGROUND_REMOVE)
        // The result notice stays dismissible.
        val notice = notification(if (networkAccepted) message else "Сеть изменилась. Доступ через VPN пока не подтверждён.").apply { flags = flags and Notification.FLAG_ONGOING_EVENT.inv() }
        // Uses a separate ID so the notice survives the removal of the foreground notification.
        getSystemService(NotificationManager::class.java).notify(RESULT_ID, notice)
        stopSelf() } }
    /**
     * shutdown lets a running worker task finish, but destroyed makes its valid checks fail and
     * its finish a no-op; removing callbacks cancels pending ticks.
     */
    override fun onDestroy() { destroyed = true; handler.removeCallbacksAndMessages(null); wake?.takeIf { it.isHeld }?.release(); worker.shutdown(); super.onDestroy() }

    companion object {
        private const val CHANNEL = "vpn_pause"; private const val ID = 721905; private const val RESULT_ID = 721906
        /**
         * Returns -1 when the setting is absent. The value is stored in the ticket next to
         * elapsedRealtime values, which restart at every boot.
         */
        @Suppress("DEPRECATION")
        private fun boot(context: Context) = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
        internal fun begin(context: Context, app: IxnoRioApplication, device: String) {
            // Throws IllegalStateException unless the tunnel is up for this device with a session,
            // and when any ticket is already stored.
            check(app.connected && app.connectedDeviceId == device && app.api.hasSession()); check(VpnPauseStore(context).load() == null)
            val created = SystemClock.elapsedRealtime()
            // The deadline is 300 000 ms of elapsedRealtime after creation, which is five minutes.
            val value = VpnPauseTicket(UUID.randomUUID().toString(), device, app.api.sessionMarker()!!, created, created + 300_000, boot(context))
            check(value.valid(created, boot(context), app.api.sessionMarker()))
            // The ticket is saved before the service starts so that onStartCommand can find it and
            // match the nonce.
            val store = VpnPauseStore(context); store.save(value); app.recovery.cancelPending()
            val intent = Intent(context, VpnPauseService::class.java).putExtra("nonce", value.id)
            // If starting the service throws, the saved ticket is removed before rethrowing, so no
            // ticket remains without a service.
            try { if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent) else context.startService(intent) }
            catch (error: Exception) { store.clear(); throw error }
        }
        /**
         * Clearing the store first makes any later valid check fail, then stopService destroys the
         * running service.
         */
        internal fun cancel(context: Context) { VpnPauseStore(context).clear(); context.stopService(Intent(context, VpnPauseService::class.java)) }
        /**
         * Cancels only a stored ticket that fails its validity check; a valid or missing ticket is
         * left alone.
         */
        internal fun cleanExpired(context: Context, app: IxnoRioApplication) { val value = VpnPauseStore(context).load(); if (value != null && !value.valid(SystemClock.elapsedRealtime(), boot(context), app.api.sessionMarker())) cancel(context) }
    }
}
