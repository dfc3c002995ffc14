/*
 * Jobs 5 and 16–18: the account in the cabinet, an imported profile, exporting and sharing a
 * device's config, renaming and revoking a device, through MainActivity against the stand-ins.
 */
package ru.ixnorio.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.ixnorio.app.host.StandInService

/**
 * Drives MainActivity through Screen against StandInService. It covers the cabinet's paid date and
 * devices, importing a .conf, exporting and sharing a device's config, and renaming and revoking a
 * device. paidPhone returns the service-side account, so tests change its devices and
 * subscriptions directly and read them back after UI actions. File pickers are answered by feeding
 * Robolectric's activity and ContentResolver shadows a result and a stream.
 */
@RunWith(RobolectricTestRunner::class)
class CabinetTest {
    @Before fun host() = Screen.start()
    @After fun close() = Screen.closeAll()

    /**
     * Waits until both the device heading and the paid date are on screen, so every caller starts
     * from a loaded cabinet.
     */
    private fun cabinet(screen: Screen) {
        screen.press("Кабинет")
        screen.settle("cabinet") { screen.has("Устройства") && screen.has("Оплачено до") }
    }

    /**
     * Answers the ACTION_OPEN_DOCUMENT request with a picker URI whose stream holds text, so the
     * import sees the given file name and content.
     */
    private fun pick(screen: Screen, name: String, text: String) {
        screen.press("Импортировать .conf")
        val asked = shadowOf(screen.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.action)
        val uri = Uri.parse("content://picker.example/documents/$name")
        shadowOf(screen.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(text.toByteArray()))
        shadowOf(screen.activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test fun theCabinetShowsThePaidDateAndBothDevicesAndOpensFromAReminder() {
        val screen = Screen()
        val account = screen.paidPhone()
        // Adds a copy of the only device with a new id and label, so the cabinet has to list two
        // devices.
        account.devices += org.json.JSONObject(account.devices.single().toString()).put("id", "e".repeat(32)).put("label", "Планшет")
        cabinet(screen)
        screen.settle("second device") { screen.has("Планшет") }
        val until = AccessDate.format(account.subscriptions.single().getLong("paid_until"))
        assertTrue(screen.has("Оплачено до $until"))
        assertTrue(screen.has(account.devices.first().getString("label")))
        assertTrue(screen.has("телефонов до 2"))
        // A launch with open_cabinet, as a reminder sends, opens straight on the cabinet.
        val reminder = Screen(Intent(screen.app, MainActivity::class.java).putExtra("open_cabinet", true))
        reminder.settle("cabinet from a reminder") { reminder.has("Устройства") && reminder.has("Выйти") }
    }

    @Test fun anImportedProfileIsStoredEncryptedConnectsAndIsRemoved() {
        val screen = Screen()
        screen.paidPhone()
        cabinet(screen)
        // The first pick fails for its extension and the second for a missing [Peer] section. The
        // third pick is valid and becomes the profile in use.
        pick(screen, "notes.txt", "[Interface]\n[Peer]\n")
        screen.settle("refusal") { screen.toast() != null }
        assertEquals("Выберите файл с расширением .conf", screen.toast())
        pick(screen, "half.conf", "[Interface]\nPrivateKey = a\n")
        screen.settle("refusal") { screen.toast() != null }
        assertEquals("В файле нет профиля AmneziaWG", screen.toast())
        pick(screen, "Дом.conf", "[Interface]\nPrivateKey = key\nAddress = 10.9.0.2/32\n\n[Peer]\nPublicKey = peer\nAllowedIPs = 10.9.0.0/24\n")
        screen.settle("imported") { screen.has("Дом · используется") }
        val number = screen.app.account!!.getString("account_number")
        // The account's imported preferences must not contain the PrivateKey line in readable
        // form.
        val stored = screen.app.getSharedPreferences("imported_" + ImportedConfigRules.ownerKey(number), 0).all.values.joinToString()
        assertFalse(stored.contains("PrivateKey"))
        screen.press("Главная")
        // Home then selects the imported profile's id, and connecting uses its AllowedIPs.
        screen.settle("home") { screen.activity.chosenDevice == ImportedConfigRules.id(number) }
        screen.connect()
        assertEquals(setOf("10.9.0.0/24"), screen.app.activeConfig!!.peers.single().allowedIps)
        // The tunnel is switched off before the profile is deleted from the cabinet.
        screen.tap("Выключить VPN")
        screen.settle("tunnel down") { !screen.app.connected }
        cabinet(screen)
        screen.press("Удалить")
        assertFalse(screen.has("Дом ·"))
        assertEquals(null, ImportedConfigStore(screen.app, number).load())
    }

    @Test fun aDevicesConfigGoesToAFileOrIsSharedReadOnly() {
        val screen = Screen()
        val account = screen.paidPhone()
        val id = account.devices.single().getString("id")
        cabinet(screen)
        screen.press("В файл")
        val asked = shadowOf(screen.activity).nextStartedActivityForResult
        // The save dialog proposes PL-P- followed by the first eight characters of the device id.
        assertEquals("PL-P-${id.take(8)}.conf", asked.intent.getStringExtra(Intent.EXTRA_TITLE))
        val target = Uri.parse("content://picker.example/documents/out.conf")
        val written = ByteArrayOutputStream()
        shadowOf(screen.activity.contentResolver).registerOutputStream(target, written)
        shadowOf(screen.activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(target))
        screen.settle("saved") { screen.toast() == "Конфигурация сохранена" }
        assertTrue(written.toString().contains("[Peer]"))
        // Clearing the queued activities makes the next started one the share chooser.
        shadowOf(screen.activity).clearNextStartedActivities()
        screen.press("Поделиться")
        screen.settle("share") { shadowOf(screen.activity).peekNextStartedActivity() != null }
        val started = shadowOf(screen.activity).nextStartedActivity
        @Suppress("DEPRECATION")
        val send = started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared URI grants read access only. It returns the same bytes as the saved file,
        // opening it for writing fails, and an unknown name is not found.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val text = screen.app.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() }
        assertEquals(written.toString(), text)
        assertThrows(SecurityException::class.java) { screen.app.contentResolver.openFileDescriptor(uri, "w") }
        assertThrows(FileNotFoundException::class.java) {
            screen.app.contentResolver.openInputStream(Uri.parse("content://ru.ixnorio.app.configshare/PL-missing12345.conf"))
        }
    }

    @Test fun aDeviceIsRenamedAndRevoked() {
        val screen = Screen()
        val account = screen.paidPhone()
        cabinet(screen)
        screen.press("Имя")
        // "<script>" is refused with the 1–60 character message. A padded name is accepted with
        // its spaces collapsed.
        screen.type("Имя устройства", "<script>")
        screen.confirm()
        assertEquals("Имя устройства должно содержать от 1 до 60 символов", screen.toast())
        screen.press("Имя")
        screen.type("Имя устройства", "  Рабочий   телефон ")
        screen.confirm()
        screen.settle("renamed") { screen.has("Рабочий телефон ·") }
        assertEquals("Рабочий телефон", account.devices.single().getString("label"))
        // Revoking sets revoked to 1 on the service account and drops the device from the list.
        screen.press("Отозвать")
        screen.confirm()
        screen.settle("revoked") { !screen.has("Рабочий телефон") }
        assertEquals(1, account.devices.single().getInt("revoked"))
    }
}
