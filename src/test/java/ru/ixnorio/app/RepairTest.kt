/*
 * Jobs 10–12: repairing the VPN, pausing it, and automatic recovery, through MainActivity, the
 * pause service and the recovery monitor against the stand-ins.
 */
package ru.ixnorio.app

import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.ixnorio.app.host.Host
import ru.ixnorio.app.host.StandInService

@RunWith(RobolectricTestRunner::class)
class RepairTest {
    @Before fun host() = Screen.start()
    @After fun close() { StandInService.outage.clear(); Screen.closeAll() }

    /**
     * Registers an account, buys a bundle, adds the phone, then waits until the tunnel is up with
     * a config.
     */
    private fun connected(): Screen {
        val screen = Screen()
        screen.paidPhone()
        screen.connect()
        return screen
    }

    /**
     * Putting both probe hosts into outage makes traffic checks through the tunnel fail while the
     * tunnel itself stays up.
     */
    private fun probesFail() { StandInService.outage += listOf("www.gstatic.com", "captive.apple.com") }

    /**
     * Presses "Починить VPN" (repair VPN), waits for the result dialog and returns its message,
     * for comparison with VpnRepairFlow.message.
     */
    private fun repair(screen: Screen): String {
        screen.press("Починить VPN")
        screen.settle("repair result") { screen.dialog()?.isShowing == true }
        return shadowOf(screen.dialog()!!).message.toString()
    }

    /**
     * Advances the main looper clock one second at a time and pumps after each second.
     * Second-by-second timers then fire in order, and worker results reach the main thread between
     * ticks.
     */
    private fun later(screen: Screen, seconds: Long) {
        repeat(seconds.toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); screen.pump(1) }
    }

    @Test fun repairOnAWorkingTunnelNeedsNoReconnect() {
        val screen = connected()
        val config = screen.app.activeConfig
        assertEquals(VpnRepairFlow.message(VpnRepairFlow.Result.ALREADY_WORKING), repair(screen))
        // assertSame shows the tunnel config object was kept, so no reconnect happened.
        assertSame(config, screen.app.activeConfig)
        val report = StandInService.reports.last()
        assertEquals("ALREADY_WORKING", report.getString("outcome"))
        assertEquals(BuildConfig.VERSION_NAME, report.getString("version"))
        assertEquals(screen.app.connectedDeviceId, report.getString("device"))
    }

    @Test fun aFailingProbeRollsBackAndAnUnsentReportGoesWithTheNextRepair() {
        val screen = connected()
        // Automatic recovery is switched off so the monitor does not restart the tunnel while the
        // probes fail.
        screen.app.recovery.enabled = false
        val config = screen.app.activeConfig
        probesFail()
        // With the quality endpoint down, the report cannot be sent and has to wait in the outbox.
        StandInService.outage += "/api/mobile/quality"
        val sent = StandInService.reports.size
        assertEquals(VpnRepairFlow.message(VpnRepairFlow.Result.ROLLED_BACK), repair(screen))
        assertSame(config, screen.app.activeConfig)
        assertTrue(screen.app.connected)
        assertEquals(sent, StandInService.reports.size)
        screen.dialog()!!.dismiss()
        StandInService.outage.remove("/api/mobile/quality")
        // A minute of the wall clock passes: the postponed report falls due again.
        val outbox = screen.app.getSharedPreferences("repair_outbox", 0)
        val items = org.json.JSONArray(outbox.getString("items", null))
        assertEquals(1, items.length())
        // Setting due one millisecond in the past stands for the passing minute without waiting
        // for it.
        items.getJSONObject(0).put("due", System.currentTimeMillis() - 1)
        outbox.edit().putString("items", items.toString()).commit()
        repair(screen)
        // The next repair sends the held report along with its own, so two ROLLED_BACK outcomes
        // arrive.
        assertEquals(listOf("ROLLED_BACK", "ROLLED_BACK"), StandInService.reports.drop(sent).map { it.getString("outcome") })
        // A rolled-back repair offers the "Поддержка" (support) button, which leads to the support
        // form or a dialog.
        assertTrue(screen.has("Поддержка"))
        screen.press("Поддержка")
        screen.settle("support form") { screen.has("Ваш вопрос") || screen.dialog()?.isShowing == true }
    }

    @Test fun aPauseDropsTheTunnelCountsDownAndComesBack() {
        val screen = connected()
        screen.press("Пауза на 5 минут")
        // Robolectric records the started service instead of running it, so the test builds
        // VpnPauseService from that intent and starts it itself.
        val intent = shadowOf(screen.app).nextStartedService
        assertEquals(VpnPauseService::class.java.name, intent.component!!.className)
        Robolectric.buildService(VpnPauseService::class.java, intent).create().startCommand(0, 1)
        screen.settle("paused") { !screen.app.connected && screen.app.recovery.status.contains("осталось 5 мин") }
        // While a pause is running, a second begin throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { VpnPauseService.begin(screen.app, screen.app, screen.app.connectedDeviceId!!) }
        // After 150 of the 300 seconds the status reads three minutes left. 152 more seconds take
        // the clock past the end, and the tunnel is expected back with its traffic checked and the
        // stored pause cleared.
        later(screen, 150)
        assertTrue(screen.app.recovery.status, screen.app.recovery.status.contains("осталось 3 мин"))
        later(screen, 152)
        screen.settle("resumed") { screen.app.connected && screen.app.recovery.status == "Пауза завершена, трафик VPN проверен" }
        assertEquals(null, VpnPauseStore(screen.app).load())
        screen.settle("pause offered again") { screen.has("Пауза на 5 минут") }
        assertFalse(screen.has("Завершить паузу"))
    }

    @Test fun aPauseEndsEarlyWhenCancelled() {
        val screen = connected()
        screen.press("Пауза на 5 минут")
        val service = Robolectric.buildService(VpnPauseService::class.java, shadowOf(screen.app).nextStartedService).create().startCommand(0, 1)
        screen.settle("paused") { !screen.app.connected }
        // Pausing and resuming the activity makes it show the running pause with its "Завершить
        // паузу" (end pause) button.
        screen.controller.pause().resume()
        screen.settle("end button") { screen.has("Завершить паузу") }
        screen.press("Завершить паузу")
        // The stored pause is gone as soon as the button is pressed. The status change is awaited
        // only after 31 simulated seconds.
        assertEquals(null, VpnPauseStore(screen.app).load())
        later(screen, 31)
        screen.settle("cancelled") { screen.app.recovery.status == "Пауза отменена. При необходимости включите VPN." }
        // The service stopped itself and the tunnel stays off, so cancelling does not reconnect.
        assertTrue(shadowOf(service.get() as Service).isStoppedBySelf)
        assertFalse(screen.app.connected)
    }

    @Test fun recoveryRestartsAfterANetworkChangeAndNotWhenSwitchedOff() {
        val screen = connected()
        val manager = shadowOf(screen.app.getSystemService(ConnectivityManager::class.java))
        // The monitor's first check is expected to pass within five simulated seconds.
        later(screen, 5)
        screen.settle("first check") { screen.app.recovery.status == "Трафик через VPN проверен" }
        probesFail()
        later(screen, 31)
        val config = screen.app.activeConfig
        // Calling onAvailable on every registered callback stands for a switch to Host.wifi.
        manager.networkCallbacks.forEach { it.onAvailable(Host.wifi) }
        later(screen, 5)
        screen.settle("recovery result") { screen.app.recovery.status == "Доступ к интернету через VPN не подтверждён" }
        val restarted = screen.app.activeConfig
        // A different config object shows the tunnel was restarted. It is still connected even
        // though access stays unconfirmed.
        assertNotSame(config, restarted)
        assertTrue(screen.app.connected)
        screen.press("Настройки")
        // "Восстанавливать VPN" (restore VPN) in settings switches recovery off.
        screen.press("Восстанавливать VPN")
        assertFalse(screen.app.recovery.enabled)
        manager.networkCallbacks.forEach { it.onAvailable(Host.wifi) }
        later(screen, 70)
        // After the same network change and 70 seconds the config is the same object. No restart
        // happened; only the status reports the change.
        assertSame(restarted, screen.app.activeConfig)
        assertEquals("Сеть изменилась. Доступ через VPN не подтверждён.", screen.app.recovery.status)
    }
}
