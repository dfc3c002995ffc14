/*
 * The rules that sign-in, family links, payment and reminders rest on: the session on a 401,
 * invitation and login links, payment and help links, checkout and autopay limits, and the
 * reminder feed's checks.
 */
package ru.ixnorio.app

import android.Manifest
import android.app.NotificationManager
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
import org.robolectric.Shadows.shadowOf
import ru.ixnorio.app.host.StandInService

/**
 * Pins the client rules beneath sign-in, family links, payment and reminders. The session test
 * registers against StandInService, then empties its session table so the service no longer knows
 * the cookie. The link, payment and autopay checks call the rule objects directly. The reminder
 * test builds feeds in memory and reads the posted notifications back from Robolectric's
 * NotificationManager shadow.
 */
@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {
    @Before fun host() = Screen.start()

    private val app get() = RuntimeEnvironment.getApplication()
    private val token = "A".repeat(42) + "_"

    @Test fun aSessionTheServiceForgotIsDroppedWhileAWrongPasswordKeepsIt() {
        val api = IxnoRioApi(app)
        val phone = Screen.phone()
        api.register("Анна Петрова", phone, "secret-pass")
        // A fresh IxnoRioApi instance sees the cookie that register stored. A wrong password
        // throws but leaves that cookie in place, and the same phone cannot register a second
        // time.
        assertThrows(IllegalStateException::class.java) { IxnoRioApi(app).login(phone, "wrong-pass") }
        assertTrue(IxnoRioApi(app).hasSession())
        assertEquals("Этот телефон уже зарегистрирован",
            assertThrows(IllegalStateException::class.java) { IxnoRioApi(app).register("Анна Петрова", phone, "secret-pass") }.message)
        // Once the service forgets the cookie, account fails with the sign-in message. The stored
        // cookie, hasSession and the session marker are then all gone.
        StandInService.sessions.clear()
        assertEquals("Войдите в кабинет или проверьте данные входа.", assertThrows(IllegalStateException::class.java) { api.account() }.message)
        assertFalse(api.hasSession())
        assertNull(SessionVault(app).load())
        assertNull(api.sessionMarker())
    }

    @Test fun invitationAndLoginLinksAreStrict() {
        // The https form takes the token only from a #token= fragment on the exact host and path.
        // An explicit :443, a query string, or a token passed beside an https link is refused.
        assertEquals(token, InvitationLink.token("https://invite-host.example/family/invite/#token=$token"))
        assertNull(InvitationLink.token("https://invite-host.example:443/family/invite/#token=$token"))
        assertNull(InvitationLink.token("https://invite-host.example/family/invite/?x=1#token=$token"))
        assertNull(InvitationLink.token("https://invite-host.example/family/invite/", token))
        assertEquals(token, InvitationLink.token("ixnorio://family/invite/", token))
        assertNull(InvitationLink.token("ixnorio://family/invite/#other", token))
        // login returns the phone and the number as a pair. Here 2 passes, 4 fails, and a fragment
        // on the link fails even with 3.
        assertEquals("+79001234567" to 2, InvitationLink.login("ixnorio://family/login/", "+79001234567", 2))
        assertNull(InvitationLink.login("ixnorio://family/login/", "+79001234567", 4))
        assertNull(InvitationLink.login("ixnorio://family/login/#x", "+79001234567", 3))
        assertThrows(IllegalArgumentException::class.java) { IxnoRioApi(app).loginMember("+79001234567", 1, "x") }
        assertThrows(IllegalArgumentException::class.java) { IxnoRioApi(app).previewInvitation("short") }
    }

    @Test fun paymentAndHelpLinksAndCheckoutLimits() {
        // Only https links on the payment host itself pass. Userinfo before the host, a longer
        // host that merely starts with it, or plain http are all refused.
        assertTrue(ClientRules.paymentLink("https://yoomoney.ru/pay"))
        assertFalse(ClientRules.paymentLink("https://user@yookassa.ru/pay"))
        assertFalse(ClientRules.paymentLink("https://yookassa.ru.evil.example/pay"))
        assertFalse(ClientRules.paymentLink("http://yookassa.ru/pay"))
        assertTrue(ClientRules.websiteLink("https://t.me/ExampleNetHelp"))
        assertFalse(ClientRules.websiteLink("https://t.me/other"))
        assertFalse(ClientRules.websiteLink("https://examplenet.example:8443/"))
        assertTrue(ClientRules.checkoutAllowed("mobile", 32))
        assertFalse(ClientRules.checkoutAllowed("bundle", 3))
        val api = IxnoRioApi(app)
        // Asking for autopay with the sbp method is refused with the bank-card message, and the
        // home_v2 plan cannot be checked out at all.
        assertEquals("Для автопродления выберите банковскую карту",
            assertThrows(IllegalArgumentException::class.java) { api.checkout(null, "bundle", 0, "a@b.example", "sbp", "op", autopay = true) }.message)
        assertThrows(IllegalArgumentException::class.java) { api.checkout(null, "home_v2", 0, "a@b.example", "sbp", "op") }
        // canBind needs autopay_available on the account and no binding already under way on the
        // active plan. canDisable is true for a plan whose autopay is binding and false when there
        // is no autopay object.
        val account = JSONObject().put("autopay_available", true)
        val active = JSONObject().put("autopay", JSONObject().put("state", "binding"))
        assertFalse(AutopayRules.canBind(account, active))
        assertTrue(AutopayRules.canBind(account, null))
        assertFalse(AutopayRules.canBind(JSONObject(), null))
        assertTrue(AutopayRules.canDisable(active))
        assertFalse(AutopayRules.canDisable(JSONObject()))
    }

    @Test fun remindersIgnoreStaleOrForeignFeeds() {
        val now = System.currentTimeMillis() / 1000
        fun item(id: String, until: Long, stage: String = "1d") = JSONObject().put("id", id).put("expires_at", until).put("title", "T").put("body", "B").put("stage", stage)
        fun feed(checked: Long, vararg items: JSONObject) = JSONObject().put("scope", "c".repeat(64)).put("checked_at", checked).put("items", JSONArray(items.toList()))
        val good = item("a".repeat(64), now + 3600)
        // The feed holds four items: good twice, one four days away, and one at stage 2d due in 60
        // s. Only one of them is kept. A feed checked 301 s before now yields nothing.
        assertEquals(1, ReminderRules.items(feed(now, good, good, item("b".repeat(64), now + 4 * 86_400), item("d".repeat(64), now + 60, "2d")), now).size)
        assertTrue(ReminderRules.items(feed(now - 301, good), now).isEmpty())
        assertEquals(64, ReminderRules.sessionMarker("cookie")!!.length)
        IxnoRioApi(app).register("Анна Петрова", Screen.phone(), "secret-pass")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        // A feed handed over with another marker posts nothing, and so does one checked 500 s
        // ahead of now. The current feed then posts one notification, and an empty feed removes it
        // again.
        ReminderNotifications.refresh(app, feed(now, good), "e".repeat(64))
        ReminderNotifications.refresh(app, feed(now + 500, good))
        assertTrue(manager.allNotifications.isEmpty())
        ReminderNotifications.refresh(app, feed(now, good))
        assertEquals(1, manager.allNotifications.size)
        ReminderNotifications.refresh(app, feed(now))
        assertTrue(manager.allNotifications.isEmpty())
    }
}
