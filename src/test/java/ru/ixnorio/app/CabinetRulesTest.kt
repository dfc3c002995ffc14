/*
 * The rules the cabinet rests on: the account summary and plan order, device names, export and
 * share rules with the provider, and the imported profile's rules and store.
 */
package ru.ixnorio.app

import android.net.Uri
import java.io.File
import java.io.FileNotFoundException
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Pins the cabinet's rules on hand-built JSON: which subscription the summary describes, plan
 * order and phone limits, and route, country and device-name presentation. It also covers when a
 * config may be exported or shared, and how an imported profile is named, checked and kept per
 * account. The provider test and the store test go through the ContentResolver and the stored
 * preferences.
 */
@RunWith(RobolectricTestRunner::class)
class CabinetRulesTest {
    @Before fun host() = Screen.start()

    private val app get() = RuntimeEnvironment.getApplication()

    private fun account(vararg subscriptions: JSONObject) = JSONObject().put("subscriptions", JSONArray(subscriptions.toList()))

    @Test fun theSummaryPicksTheActivePlanAndMentionsBonusAccess() {
        val utc = TimeZone.getTimeZone("UTC")
        // Times are seconds since the epoch, so 86 400 s is one day and formats as 02.01.1970 in
        // UTC.
        assertEquals("02.01.1970", AccessDate.format(86_400, utc))
        val old = JSONObject().put("id", "a").put("active", false).put("paid_until", 900_000_000)
        val current = JSONObject().put("id", "b").put("active", true).put("paid_until", 86_400).put("access_until", 2 * 86_400)
        // The active plan b is described even though the inactive a is paid far later. Its
        // paid_until gives the title, and its later access_until gives the bonus line. Passing "a"
        // describes that plan instead.
        val summary = VpnAccountSummary.describe(account(old, current))
        assertEquals("Оплачено до ${AccessDate.format(86_400)}", summary.title)
        assertEquals("С учётом бонусов доступ до ${AccessDate.format(2 * 86_400)}", summary.detail)
        assertEquals("Оплачено до ${AccessDate.format(900_000_000)}", VpnAccountSummary.describe(account(old, current), "a").title)
        assertEquals("Нет оплаченного срока", VpnAccountSummary.describe(JSONObject()).title)
        val plans = listOf("pro", "bundle", "basic").map { JSONObject().put("plan", it) }
        // The comparator puts bundle before pro before basic, whatever the input order. phoneLimit
        // gives 4 and 0 for the two argument sets here.
        assertEquals(listOf("bundle", "pro", "basic"), plans.sortedWith(CabinetPlanComparator()).map { it.getString("plan") })
        assertEquals(4, ClientRules.phoneLimit("bundle", 0, 5))
        assertEquals(0, ClientRules.phoneLimit("home_v2", 0, 0))
    }

    @Test fun devicesShowTheirRouteAndPlaceAndTakeCleanNames() {
        val device = JSONObject().put("endpoint_route", JSONObject().put("entry", "b")
            .put("options", JSONArray().put(JSONObject().put("id", "a").put("label", "A")).put(JSONObject().put("id", "b").put("label", " "))))
        // An entry whose option label is blank yields no label, while pointing entry at a yields
        // "A".
        assertNull(EndpointRoutePresentation.label(device))
        device.getJSONObject("endpoint_route").put("entry", "a")
        assertEquals("A", EndpointRoutePresentation.label(device))
        // forNode reads the country from the node name, and a null node asks the user to choose
        // one. serverTitle falls back to the generic server title for these arguments.
        assertEquals("Германия", CountryPresentation.forNode("germany-4vps-80-253-251-226", "").title)
        assertEquals("Сервер IxnoRio", CountryPresentation.serverTitle("x", "x"))
        assertEquals("Выберите страну", CountryPresentation.forNode(null, "").title)
        // normalize trims and collapses runs of spaces, and it composes e plus a combining accent
        // into one é. It rejects a right-to-left override and any name over 60 characters.
        assertEquals("a b", DeviceNameRules.normalize("  a    b "))
        assertEquals("é", DeviceNameRules.normalize("e\u0301"))
        assertThrows(IllegalArgumentException::class.java) { DeviceNameRules.normalize("a\u202Eb") }
        assertThrows(IllegalArgumentException::class.java) { DeviceNameRules.normalize("x".repeat(61)) }
    }

    @Test fun exportNeedsAnEnabledDeviceOnAnActivePlan() {
        val id = "a".repeat(32)
        val device = JSONObject().put("id", id).put("subscription", "s").put("desired", "enable").put("revoked", 0)
        val data = account(JSONObject().put("id", "s").put("active", true)).put("devices", JSONArray().put(device))
        // Export needs the exact device id (an upper-case copy fails), no pending transfer and an
        // active subscription. Each change below switches off one of these.
        assertTrue(ConfigExportRules.allowed(data, id))
        assertFalse(ConfigExportRules.allowed(data, "A".repeat(32)))
        device.put("transfer_pending", true)
        assertFalse(ConfigExportRules.allowed(data, id))
        device.put("transfer_pending", false)
        data.getJSONArray("subscriptions").getJSONObject(0).put("active", false)
        assertFalse(ConfigExportRules.allowed(data, id))
        assertEquals("PL-R-aaaaaaaa.conf", ConfigExportRules.filename(device.put("kind", "router")))
        assertThrows(IllegalArgumentException::class.java) { ConfigExportRules.shareFilename("../x") }
        // shareReadable accepts two values 3 600 000 apart and refuses them 3 600 001 apart. It
        // also refuses a second value that is below the first.
        assertTrue(ConfigExportRules.shareReadable(1_000, 3_601_000))
        assertFalse(ConfigExportRules.shareReadable(1_000, 3_601_001))
        assertFalse(ConfigExportRules.shareReadable(2_000, 1_000))
    }

    @Test fun theShareProviderServesOnlyFreshFilesOfItsFolder() {
        // The share folder gets one fresh file and one dated 3 700 000 ms back. A secret file one
        // level up must stay out of the provider's reach.
        val folder = File(app.cacheDir, "config-share").apply { mkdirs() }
        File(folder, "PL-fresh.conf").writeText("[Interface]")
        File(folder, "PL-old.conf").apply { writeText("[Interface]"); setLastModified(System.currentTimeMillis() - 3_700_000) }
        File(app.cacheDir, "secret.conf").writeText("secret")
        val resolver = app.contentResolver
        fun uri(name: String) = Uri.parse("content://ru.ixnorio.app.configshare/$name")
        assertEquals("[Interface]", resolver.openInputStream(uri("PL-fresh.conf"))!!.use { it.readBytes().decodeToString() })
        // The query row carries the display name and the size, which is 11 bytes for
        // "[Interface]".
        resolver.query(uri("PL-fresh.conf"), null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("PL-fresh.conf", it.getString(0))
            assertEquals(11, it.getLong(1))
        }
        assertThrows(FileNotFoundException::class.java) { resolver.openInputStream(uri("PL-old.conf")) }
        assertThrows(SecurityException::class.java) { resolver.openInputStream(uri("..%2Fsecret.conf")) }
        assertThrows(UnsupportedOperationException::class.java) { resolver.delete(uri("PL-fresh.conf"), null, null) }
    }

    @Test fun importedFilesMustBeUtf8ConfigsAndStayWithTheirAccount() {
        // The label is the file name minus .conf, or a default title when nothing usable is left.
        // Any other extension is refused.
        assertEquals("my.vpn", ImportedConfigRules.label("my.vpn.conf"))
        assertEquals("Свой профиль", ImportedConfigRules.label("/.conf"))
        assertThrows(IllegalArgumentException::class.java) { ImportedConfigRules.label("a.txt") }
        // Bytes that are not valid UTF-8 fail with the pick-a-file message. A leading BOM is
        // dropped, a commented-out [Peer] does not count, and MAX_BYTES + 1 bytes is too many.
        assertEquals("Выберите текстовый файл .conf",
            assertThrows(IllegalStateException::class.java) { ImportedConfigRules.text(byteArrayOf(0xC3.toByte(), 0x28)) }.message)
        assertEquals("[Interface]\n[Peer]", ImportedConfigRules.text("\uFEFF[Interface]\n[Peer]".toByteArray()))
        assertThrows(IllegalArgumentException::class.java) { ImportedConfigRules.text("[Interface]\n# [Peer]".toByteArray()) }
        assertThrows(IllegalArgumentException::class.java) { ImportedConfigRules.text(ByteArray(ImportedConfigRules.MAX_BYTES + 1) { 'a'.code.toByte() }) }
        // keepLocal holds only for the id derived from the same account number, and only while the
        // third flag is true.
        assertFalse(ImportedConfigRules.keepLocal("local_x", "not-an-account", true))
        assertTrue(ImportedConfigRules.keepLocal(ImportedConfigRules.id("PL123456"), "PL123456", true))
        assertFalse(ImportedConfigRules.keepLocal(ImportedConfigRules.id("PL123456"), "PL123456", false))
        val mine = ImportedConfigStore(app, "PL123456")
        mine.save("Дом", "[Interface]\n[Peer]")
        assertEquals(ImportedConfigStore.Profile("Дом", "[Interface]\n[Peer]"), mine.load())
        // Copying one account's iv and ciphertext into another account's preferences does not make
        // them load there. A stored profile therefore stays bound to the account that saved it.
        val theirs = app.getSharedPreferences("imported_" + ImportedConfigRules.ownerKey("PL654321"), 0)
        val copied = app.getSharedPreferences("imported_" + ImportedConfigRules.ownerKey("PL123456"), 0).all
        theirs.edit().putString("iv", copied["iv"] as String).putString("ciphertext", copied["ciphertext"] as String).commit()
        assertNull(ImportedConfigStore(app, "PL654321").load())
        mine.clear()
        assertNull(mine.load())
    }
}
