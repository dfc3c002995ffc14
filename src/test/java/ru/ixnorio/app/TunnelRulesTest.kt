/*
 * The rules that connecting rests on: the control connection, the profile loader's refusals,
 * split routing, the DNS filter, the phone and slot choice, and the stored theme.
 */
package ru.ixnorio.app

import java.net.URL
import org.amnezia.awg.config.Config
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TunnelRulesTest {
    @Before fun host() = Screen.start()
    @After fun close() = Screen.closeAll()

    /**
     * The Robolectric application, cast to the app's own class.
     */
    private val app get() = RuntimeEnvironment.getApplication() as IxnoRioApplication

    /**
     * A profile with two DNS lines of different case and an old IncludedApplications line, so
     * tests can see both replaced. peer sets the route line.
     */
    private fun config(peer: String = "AllowedIPs = 0.0.0.0/0") = Config.parse(
        "[Interface]\nPrivateKey = a\nAddress = 10.0.0.2/32\nDNS = 1.1.1.1\ndns=8.8.8.8\nIncludedApplications = old.app\n\n[Peer]\nPublicKey = b\n$peer\n".byteInputStream())

    @Test fun theControlConnectionTakesOnlyTheServiceOverANonVpnNetwork() {
        val probe = VpnTrafficProbe(app)
        // Only https to the service host is accepted. Another host or plain http throws
        // IllegalArgumentException.
        val connection = probe.controlConnection(URL("https://vpn-service.example/api/mobile/me"))
        assertEquals("vpn-service.example", connection.url.host)
        assertThrows(IllegalArgumentException::class.java) { probe.controlConnection(URL("https://other.example/")) }
        assertThrows(IllegalArgumentException::class.java) { probe.controlConnection(URL("http://vpn-service.example/")) }
        // subList(0, 2) keeps only the VPN candidate and the unvalidated non-VPN one. Index 1 is
        // expected, so the VPN network is passed over even though it is validated.
        assertEquals(1, ControlNetworkChoice.index(listOf(
            ControlNetworkChoice.Candidate(internet = true, vpn = true, validated = true),
            ControlNetworkChoice.Candidate(internet = true, vpn = false, validated = false),
            ControlNetworkChoice.Candidate(internet = true, vpn = false, validated = true),
        ).subList(0, 2)))
        // A network without internet is not chosen, which gives null.
        assertNull(ControlNetworkChoice.index(listOf(ControlNetworkChoice.Candidate(internet = false, vpn = false, validated = true))))
    }

    @Test fun theProfileLoaderRefusesRoutersAndUnknownDevices() {
        val screen = Screen()
        val account = screen.paidPhone()
        val device = account.devices.single()
        val loader = VpnProfileLoader(app, app.api)
        val unknown = assertThrows(IllegalStateException::class.java) { loader.prepare("0".repeat(32)) }
        assertEquals("Устройство не найдено", unknown.message)
        device.put("kind", "router")
        val router = assertThrows(IllegalStateException::class.java) { loader.prepare(device.getString("id")) }
        assertEquals("Этот профиль нельзя включить на телефоне", router.message)
        // With its kind set back to mobile but a transfer pending, the device still counts as
        // inactive.
        device.put("kind", "mobile").put("transfer_pending", true)
        assertEquals("Подписка или устройство не активны", assertThrows(IllegalStateException::class.java) { loader.prepare(device.getString("id")) }.message)
    }

    @Test fun splitRoutingPoliciesKeepTheirLimits() {
        // ONLY with no packages cannot be encoded, and ALL with packages fails validation.
        assertThrows(IllegalArgumentException::class.java) { SplitRoutingPolicy(SplitRoutingPolicy.Mode.ONLY).encode() }
        assertThrows(IllegalArgumentException::class.java) { SplitRoutingPolicy(SplitRoutingPolicy.Mode.ALL, setOf("a.b")).validate() }
        val policy = SplitRoutingPolicy(SplitRoutingPolicy.Mode.ONLY, setOf("org.b.app", "org.a.app"))
        // Packages are sorted on encoding, so the order they were given in does not matter.
        assertEquals("""{"version":1,"mode":"ONLY","packages":["org.a.app","org.b.app"]}""", policy.encode())
        assertEquals(policy, SplitRoutingPolicy.decode(policy.encode()))
        // Decoding rejects duplicate packages and unknown keys such as "x".
        assertThrows(IllegalArgumentException::class.java) { SplitRoutingPolicy.decode("""{"version":1,"mode":"ONLY","packages":["a.b","a.b"]}""") }
        assertThrows(IllegalArgumentException::class.java) { SplitRoutingPolicy.decode("""{"version":1,"mode":"ALL","packages":[],"x":1}""") }
        SplitRoutingPreferences.save(app, policy)
        assertEquals(policy, SplitRoutingPreferences.load(app))
        // A stored "{" cannot be parsed, and load throws with a message about damaged settings
        // instead of returning a default.
        app.getSharedPreferences("split_routing", 0).edit().putString("policy", "{").commit()
        assertEquals("Настройки маршрутизации повреждены. Откройте раздел и сохраните их заново.",
            assertThrows(IllegalStateException::class.java) { SplitRoutingPreferences.load(app) }.message)
    }

    @Test fun splitRoutingReplacesTheAppLinesAndRefusesMissingApps() {
        // The lambda answers, for each package, whether it may be used. Returning true lets both
        // through, and the old IncludedApplications line gives way to the sorted list.
        val only = SplitRoutingConfig.apply(config(), SplitRoutingPolicy(SplitRoutingPolicy.Mode.ONLY, setOf("org.b.app", "org.a.app"))) { true }
        val text = only.`interface`.toAwgQuickString()
        assertTrue(text, text.contains("IncludedApplications = org.a.app, org.b.app") && !text.contains("old.app"))
        // The default policy leaves no applications line of any case.
        assertTrue(SplitRoutingConfig.apply(config(), SplitRoutingPolicy()) { true }.`interface`.toAwgQuickString().lowercase().let { "applications" !in it })
        val missing = assertThrows(IllegalStateException::class.java) {
            // A package the lambda refuses makes apply throw with a message asking for the list to
            // be refreshed.
            SplitRoutingConfig.apply(config(), SplitRoutingPolicy(SplitRoutingPolicy.Mode.EXCEPT, setOf("org.gone.app"))) { false }
        }
        assertEquals("Одно из выбранных приложений удалено или отключено. Обновите список маршрутизации.", missing.message)
    }

    @Test fun theDnsFilterNeedsAFullRouteAndLeavesOneResolverLine() {
        // DNS lines are matched regardless of case and leading spaces, and the blank line goes
        // too. One resolver line is appended after the kept lines.
        assertEquals(listOf("Address = x", "DNS = 94.140.14.14, 94.140.15.15"), DnsFilterLines.apply(listOf("DNS = 1.1.1.1", " dns=2.2.2.2", "", "Address = x")))
        val partial = config("AllowedIPs = 10.0.0.0/8")
        assertTrue(DnsFilter.apply(partial, false) === partial)
        assertEquals("Фильтр требует полный VPN-маршрут. Выключите фильтр для этого профиля.",
            assertThrows(IllegalStateException::class.java) { DnsFilter.apply(partial, true) }.message)
        val filtered = DnsFilter.apply(config(), true)
        // The two DNS lines of config() collapse to one, while the peer's allowed IPs stay as they
        // were.
        assertEquals(1, filtered.`interface`.toAwgQuickString().lines().count { it.startsWith("DNS") })
        assertEquals(config().peers.single().allowedIps, filtered.peers.single().allowedIps)
    }

    @Test fun phonesAndSlotsFollowThePlanAndTheCountry() {
        // s1 is a bundle with family_reserved 1 and no extras. d1 is a phone with a transfer
        // pending, d2 an ordinary phone on node b, and d3 a router.
        val data = JSONObject()
            .put("subscriptions", JSONArray()
                .put(JSONObject().put("id", "s1").put("plan", "bundle").put("active", true).put("extras", 0).put("family_reserved", 1))
                .put(JSONObject().put("id", "s2").put("plan", "phones").put("active", true)))
            .put("devices", JSONArray()
                .put(JSONObject().put("id", "d1").put("kind", "mobile").put("subscription", "s1").put("desired", "enable").put("node", "a").put("transfer_pending", true))
                .put(JSONObject().put("id", "d2").put("kind", "mobile").put("subscription", "s1").put("desired", "enable").put("node", "b"))
                .put(JSONObject().put("id", "d3").put("kind", "router").put("subscription", "s2").put("desired", "enable").put("node", "a")))
        // The phones subscription s2 is the expected slot, not the bundle.
        assertEquals("s2", AppScreenRules.slot(data)!!.getString("id"))
        // Only mobile devices count as active phones. d1 counts despite its pending transfer, and
        // the router d3 is left out.
        assertEquals(listOf("d1", "d2"), AppScreenRules.activePhones(data).map { it.getString("id") })
        // With nothing chosen, d2 is picked and d1 is skipped.
        assertEquals("d2", AppScreenRules.selectedPhone(data, null, null, false)!!.getString("id"))
        // d2 sits on node b while "a" is asked for, so it is refused when the last flag is false
        // and returned when it is true. d1 is refused even with the flag set.
        assertNull(AppScreenRules.selectedPhone(data, "d2", "a", false))
        assertEquals("d2", AppScreenRules.selectedPhone(data, "d2", "a", true)!!.getString("id"))
        assertNull(AppScreenRules.selectedPhone(data, "d1", null, true))
        // A repeated id and an empty id are both dropped, leaving one country.
        assertEquals(listOf("a"), AppScreenRules.countries(JSONObject().put("countries", JSONArray()
            .put(JSONObject().put("id", "a").put("label", "A")).put(JSONObject().put("id", "a")).put(JSONObject().put("id", "")))).map { it.id })
    }

    @Test fun aFreshInstallReadsTheLightThemeAndSavesAChoice() {
        // A fresh install reads LIGHT, a saved choice is read back, and an unknown stored name
        // falls back to LIGHT.
        assertEquals(ThemeChoice.LIGHT, AppTheme.choice(app))
        AppTheme.save(app, ThemeChoice.SYSTEM)
        assertEquals(ThemeChoice.SYSTEM, AppTheme.choice(app))
        assertEquals(ThemeChoice.LIGHT, ThemeChoice.parse("unknown"))
    }
}
