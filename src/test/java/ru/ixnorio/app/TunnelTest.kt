/*
 * Jobs 6–9 and 13–15: connecting and disconnecting, adding this phone, the country, the entry
 * route, split routing, the DNS filter and the theme, through MainActivity against the stand-ins.
 */
package ru.ixnorio.app

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import ru.ixnorio.app.host.StandInService

@RunWith(RobolectricTestRunner::class)
class TunnelTest {
    @Before fun host() = Screen.start()
    @After fun close() = Screen.closeAll()

    @Test fun addsThisPhoneToAPlanWithAFreeSlot() {
        val screen = Screen()
        val account = screen.paidPhone()
        val device = account.devices.single()
        assertEquals(screen.activity.chosenDevice, device.getString("id"))
        assertEquals("netherlands-4vps-81-90-29-145", device.getString("node"))
        assertEquals(DeviceNameRules.normalize(android.os.Build.MODEL), device.getString("label"))
    }

    @Test fun connectsAfterThePermissionAndDisconnects() {
        val screen = Screen()
        val account = screen.paidPhone()
        val permission = Intent("android.net.VpnService.PREPARE")
        // A non-null prepare result makes VpnService.prepare report the VPN permission as missing,
        // so the tap must start the system prompt instead of connecting.
        ShadowVpnService.setPrepareResult(permission)
        screen.tap("Включить VPN")
        val asked = shadowOf(screen.activity).nextStartedActivityForResult
        assertEquals(permission, asked.intent)
        // Reset to null, as on a phone after the prompt is accepted, so a later prepare finds the
        // permission granted; until the OK result arrives the tunnel must stay down.
        ShadowVpnService.setPrepareResult(null)
        assertFalse(screen.app.connected)
        shadowOf(screen.activity).receiveResult(asked.intent, Activity.RESULT_OK, null)
        screen.settle("tunnel up") { screen.app.connected }
        assertEquals(account.devices.single().getString("id"), screen.app.connectedDeviceId)
        assertTrue(screen.app.activeConfig!!.peers.single().allowedIps.contains("0.0.0.0/0"))
        // With the routing settings never touched, the default policy must be the one applied.
        assertEquals(SplitRoutingPolicy(), screen.app.appliedRouting)
        screen.tap("Выключить VPN")
        screen.settle("tunnel down") { !screen.app.connected && screen.app.activeConfig == null }
    }

    @Test fun aLapsedPlanEndsInTheInactiveMessage() {
        val screen = Screen()
        val account = screen.paidPhone()
        account.subscriptions.single().put("active", false)
        screen.tap("Включить VPN")
        screen.settle("the message") { screen.toast() != null }
        assertEquals("Подписка или устройство не активны", screen.toast())
        assertFalse(screen.app.connected)
    }

    @Test fun changesTheCountryAndReconnectsWithTheNewNode() {
        val screen = Screen()
        val account = screen.paidPhone()
        screen.connect()
        val before = screen.app.activeConfig
        screen.press("Нидерланды")
        screen.item("Албания")
        assertEquals("Этот сервер сейчас недоступен", screen.toast())
        screen.press("Нидерланды")
        screen.item("Германия")
        // Identity, not equality, is checked: the reconnect must build a new config object.
        screen.settle("new node") { screen.app.activeConfig !== before && screen.has("Германия") }
        assertEquals("germany-4vps-80-253-251-226", account.devices.single().getString("node"))
        assertTrue(screen.app.connected)
    }

    @Test fun choosesAnotherEntryRoute() {
        val screen = Screen()
        val account = screen.paidPhone()
        screen.press("Кабинет")
        screen.settle("cabinet") { screen.has("вход: Напрямую") }
        screen.press("Вход")
        screen.item("Через Москву")
        screen.settle("route") { screen.has("вход: Через Москву") }
        assertEquals(2, account.devices.single().getJSONObject("endpoint_route").getInt("revision"))
    }

    @Test fun splitRoutingAndTheDnsFilterApplyAtTheNextConnect() {
        val other = PackageInfo().apply { packageName = "org.example.browser"; applicationInfo = ApplicationInfo().apply { packageName = "org.example.browser"; enabled = true } }
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(other)
        val screen = Screen()
        screen.paidPhone()
        screen.press("Настройки")
        assertFalse(screen.icon("Маршрутизация").bounds.isEmpty)
        screen.press("Маршрутизация")
        screen.item("Только выбранные")
        screen.confirm()
        // Only-selected mode with an empty selection must be refused with this toast.
        assertEquals("Выберите хотя бы одно приложение", screen.toast())
        screen.press("Маршрутизация")
        screen.item("Все, кроме выбранных")
        screen.item("org.example.browser")
        screen.confirm()
        assertTrue(screen.has("Напрямую: 1 приложений"))
        screen.press("Фильтр DNS")
        screen.press("Главная")
        screen.connect()
        // Interface.toAwgQuickString prints the section's Key = Value lines in order, so these
        // checks match the exact spacing the app writes; the message argument shows the whole text
        // on failure.
        val text = screen.app.activeConfig!!.`interface`.toAwgQuickString()
        assertTrue(text, text.contains("ExcludedApplications = org.example.browser"))
        assertTrue(text, text.contains("DNS = 94.140.14.14, 94.140.15.15"))
        assertFalse(text, text.contains("1.1.1.1"))
        assertEquals(SplitRoutingPolicy(SplitRoutingPolicy.Mode.EXCEPT, setOf("org.example.browser")), screen.app.appliedRouting)
    }

    @Test fun theDarkThemeSurvivesARestart() {
        val screen = Screen()
        screen.paidPhone()
        screen.press("Настройки")
        screen.press("Тёмная")
        screen.pump()
        // The theme is read from a second Screen's activity, so it has to come from stored
        // settings rather than from the first activity.
        val again = Screen()
        assertTrue(AppTheme.palette(again.activity).dark)
        assertEquals(ThemePalette(true).background, again.activity.window.statusBarColor)
    }
}
