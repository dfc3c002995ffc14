/*
 * Jobs 21–25: buying and extending a plan with autopay, the home router, the profile, support and
 * renewal reminders, from MainActivity and ReminderJob against the stand-ins.
 */
package ru.ixnorio.app

import android.Manifest
import android.app.NotificationManager
import android.app.job.JobParameters
import android.content.Intent
import android.widget.CheckBox
import android.widget.Spinner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.ixnorio.app.host.StandInService

/**
 * Drives payments and reminders: an extension with autopay, a router order, the profile and
 * support dialogs, and renewal reminders from ReminderJob. Each payment stops at the page opened
 * for the order. The test then marks the StandInService order paid and pauses and resumes the
 * activity so the app checks it again.
 */
@RunWith(RobolectricTestRunner::class)
class PaymentTest {
    @Before fun host() = Screen.start()
    @After fun close() = Screen.closeAll()

    private fun cabinet(screen: Screen, label: String) {
        screen.press("Кабинет")
        screen.settle(label) { screen.has(label) }
    }

    @Test fun anExtensionWithAutopayIsPaidAndAutopayTurnsOff() {
        val screen = Screen()
        val account = screen.paidPhone()
        val subscription = account.subscriptions.single()
        val until = subscription.getLong("paid_until")
        cabinet(screen, "Продлить")
        screen.press("Продлить")
        // The autopay box follows the method spinner. It is disabled at first and at position 0
        // and enabled at 1, and moving back to 0 both disables and unchecks it.
        val autopay = screen.inDialog(CheckBox::class.java)
        val method = screen.inDialog(Spinner::class.java)
        assertFalse(autopay.isEnabled)
        method.setSelection(1)
        screen.pump()
        assertTrue(autopay.isEnabled)
        autopay.isChecked = true
        method.setSelection(0)
        screen.pump()
        assertFalse(autopay.isEnabled || autopay.isChecked)
        method.setSelection(1)
        screen.pump()
        autopay.isChecked = true
        screen.confirm()
        screen.settle("payment page") { screen.toast() == "Оплата: unpaid" }
        // The opened page must pass ClientRules.paymentLink, and the service order must record
        // autopay.
        assertTrue(ClientRules.paymentLink(shadowOf(screen.activity).nextStartedActivity.dataString!!))
        val order = StandInService.orders.getValue(screen.app.checkoutOperation!!)
        assertTrue(order.autopay)
        order.paid = true
        // Pausing and resuming lets the app see the now-paid order. It then clears
        // checkoutOperation, and the date moves on by 30 × 86 400 s.
        screen.controller.pause().resume()
        screen.settle("paid") { screen.toast() == "Оплата получена" && screen.app.checkoutOperation == null }
        val extended = until + 30 * 86_400
        screen.settle("new date") { screen.has("Оплачено до ${AccessDate.format(extended)}") }
        screen.press("Отключить автопродление")
        screen.settle("autopay off") { !screen.has("Отключить автопродление") }
        // Turning autopay off leaves the service's autopay state as none.
        assertEquals("none", subscription.getJSONObject("autopay").getString("state"))
    }

    @Test fun aRouterOrderShowsItsStatusAndPayment() {
        val screen = Screen()
        screen.paidPhone()
        cabinet(screen, "Заказать роутер")
        screen.press("Заказать роутер")
        screen.settle("router payment") { screen.toast() == "Оплата роутера: unpaid" }
        // A router order opens a yookassa.ru page, and the cabinet shows the order waiting for
        // payment. Renewing the router asks for payment again.
        assertTrue(shadowOf(screen.activity).nextStartedActivity.dataString!!.startsWith("https://yookassa.ru/"))
        screen.settle("router status") { screen.has("Роутер standard: ожидает оплаты") }
        screen.press("Продлить роутер")
        screen.settle("renewal payment") { screen.toast() == "Оплата роутера: unpaid" }
    }

    @Test fun theProfileSavesAndSupportAnswers() {
        val screen = Screen()
        screen.paidPhone()
        cabinet(screen, "Профиль")
        screen.press("Профиль")
        // Either the Адрес field or an open dialog counts as the form being ready.
        screen.settle("profile form") { screen.has("Адрес") || screen.dialog() != null }
        screen.type("Адрес", "Москва, Тверская 1")
        screen.confirm()
        screen.settle("saved") { screen.toast() == "Профиль сохранён" }
        screen.press("Профиль")
        screen.settle("profile again") { screen.has("Москва, Тверская 1") }
        screen.dialog()!!.dismiss()
        screen.press("Поддержка")
        // A blank question is refused with a toast. A real question gets an answer whose Открыть
        // button opens the help page.
        screen.type("Ваш вопрос", "   ")
        screen.confirm()
        assertEquals("Напишите вопрос", screen.toast())
        screen.press("Поддержка")
        screen.type("Ваш вопрос", "Не открывается сайт")
        screen.confirm()
        screen.settle("answer") { screen.has("По вопросу «Не открывается сайт»") }
        shadowOf(screen.activity).clearNextStartedActivities()
        screen.press("Открыть")
        assertEquals("https://examplenet.example/help", shadowOf(screen.activity).nextStartedActivity.dataString)
    }

    @Test fun aPlanEndingSoonIsRemindedOnceAndTheReminderOpensTheCabinet() {
        val screen = Screen()
        val account = screen.paidPhone()
        // Moves the paid date to two days from now, so the plan is ending soon.
        account.subscriptions.single().put("paid_until", System.currentTimeMillis() / 1000 + 2 * 86_400)
        shadowOf(screen.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val manager = shadowOf(screen.app.getSystemService(NotificationManager::class.java))
        // The job runs twice, and a single notification must be present after each run.
        repeat(2) {
            val job = Robolectric.buildService(ReminderJob::class.java).create().get()
            // Unsafe.allocateInstance builds a JobParameters without running any constructor, and
            // onStartJob receives only that bare object.
            val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
            job.onStartJob(unsafe.allocateInstance(JobParameters::class.java) as JobParameters)
            screen.settle("reminder") { manager.allNotifications.size == 1 }
            screen.pump()
        }
        val reminder = manager.allNotifications.single()
        assertEquals("Подписка скоро закончится", reminder.extras.getString("android.title"))
        // The notification's tap intent carries open_cabinet, and launching it opens the cabinet.
        val tap = shadowOf(reminder.contentIntent).savedIntent
        assertTrue(tap.getBooleanExtra("open_cabinet", false))
        val opened = Screen(Intent(tap))
        opened.settle("cabinet") { opened.has("Устройства") }
    }
}
