/*
 * Drives MainActivity as a person would: types into fields by hint, presses buttons by label,
 * answers dialogs, and lets the worker thread's results reach the main thread.
 */
package ru.ixnorio.app

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import android.content.Intent
import ru.ixnorio.app.host.Host
import ru.ixnorio.app.host.StandInService

/**
 * Wraps one MainActivity. When intent is given, it is the one the activity is launched with.
 */
class Screen(intent: Intent? = null) {
    /**
     * setup() takes the activity from creation to the resumed, visible state before any test step.
     */
    val controller: ActivityController<MainActivity> =
        (if (intent == null) Robolectric.buildActivity(MainActivity::class.java) else Robolectric.buildActivity(MainActivity::class.java, intent)).setup()
    val activity: MainActivity get() = controller.get()

    /**
     * Recorded in open so closeAll can end it after the test.
     */
    init { open += this }
    val app: IxnoRioApplication get() = activity.app

    /**
     * Runs up to 600 rounds: run the due main-looper tasks, check the condition, sleep 25 ms. That
     * is about 15 seconds of real time. The sleep lets worker threads progress, and on timeout the
     * failure shows the activity text and the last toast.
     */
    fun settle(what: String = "the screen to settle", until: () -> Boolean) {
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            Thread.sleep(25)
        }
        fail("Timed out waiting for $what; screen: ${text()}; toast: ${toast()}")
    }

    /**
     * Like settle without a condition: twenty rounds by default, and two after each press or tap.
     */
    fun pump(times: Int = 20) = repeat(times) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }

    fun views(): List<View> = all(activity.window.decorView)

    /**
     * Depth-first, with each parent before its children.
     */
    private fun all(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()

    /**
     * The activity's window plus the window of the showing dialog, if any.
     */
    private fun roots(): List<View> = listOfNotNull(activity.window.decorView, dialog()?.window?.decorView)

    fun <T> inDialog(type: Class<T>): T = all(dialog()!!.window!!.decorView).filterIsInstance(type).first()

    /**
     * Only the latest dialog counts, and only while it is an AlertDialog that is showing.
     */
    fun dialog(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    /**
     * Reads only the activity window, not a dialog, and joins the texts with " | " for failure
     * messages.
     */
    fun text(): String = all(activity.window.decorView).filterIsInstance<TextView>().joinToString(" | ") { it.text.toString() }

    /** The left icon of the text view showing [label]. */
    fun icon(label: String) = views().filterIsInstance<TextView>().first { it.text.contains(label) }.compoundDrawables[0]

    fun toast(): String? = (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString()

    /**
     * Buttons are TextViews too, so this also finds button labels. Hidden views do not count.
     */
    fun has(label: String) = roots().flatMap(::all).any { it is TextView && it.isShown && it.text.toString().contains(label) }

    fun press(label: String) {
        // The roots are reversed, so a dialog's buttons are matched before the activity's.
        val button = roots().reversed().flatMap(::all).filterIsInstance<Button>().firstOrNull { it.isShown && it.text.toString().contains(label) }
            ?: fail("No button $label on ${text()}")
        // fail() returns Unit to Kotlin, so the elvis result has to be cast back. fail itself
        // throws, so the cast only runs on a found button.
        button as Button
        // Clearing the toast first means toast() afterwards reports only what this click caused.
        ShadowToast.reset()
        button.performClick()
        pump(2)
    }

    fun tap(description: String) {
        // Found by content description, and searched only in the activity window.
        val view = views().firstOrNull { it.contentDescription?.toString() == description } ?: fail("No $description on ${text()}")
        ShadowToast.reset()
        (view as View).performClick()
        pump(2)
    }

    /** Presses the power button, with the VPN permission already granted, and waits for the tunnel. */
    fun connect() {
        tap("Включить VPN")
        settle("tunnel up") { app.connected && app.activeConfig != null }
    }

    /** Registers a new account through the sign-in screen and waits for the tabs. */
    fun register(phone: String, name: String = "Анна Петрова") {
        type("Телефон", phone)
        type("Пароль", "secret-pass")
        type("ФИО (для регистрации)", name)
        press("Зарегистрироваться")
        settle("home") { has("Главная") }
    }

    /** Registers a new account, buys a bundle that test code marks paid, and adds this phone. */
    fun paidPhone(phone: String = phone()): StandInService.Account {
        register(phone)
        press("Кабинет")
        settle("cabinet") { has("Купить тариф") }
        press("Купить тариф")
        confirm()
        settle("order") { app.checkoutOperation != null && StandInService.orders.containsKey(app.checkoutOperation) }
        settle("payment page") { shadowOf(activity).peekNextStartedActivity() != null }
        val page = shadowOf(activity).nextStartedActivity
        // The opened page has to pass ClientRules.paymentLink, or the test fails with the address
        // it got.
        if (!ClientRules.paymentLink(page.dataString!!)) fail("Opened ${page.dataString}")
        StandInService.orders.getValue(app.checkoutOperation!!).paid = true
        // After the order is marked paid, bringing the activity back to the foreground lets it see
        // the payment.
        controller.pause().resume()
        settle("payment seen") { app.checkoutOperation == null }
        press("Главная")
        settle("add phone") { has("Добавить этот телефон") }
        press("Добавить этот телефон")
        settle("phone added") { activity.chosenDevice != null }
        return StandInService.account(phone)
    }

    fun type(hint: String, value: String) {
        // Matches the hint exactly, and checks dialog fields before activity fields.
        val field = roots().reversed().flatMap(::all).filterIsInstance<EditText>().firstOrNull { it.hint?.toString() == hint } ?: fail("No field $hint")
        (field as EditText).setText(value)
    }

    fun confirm() {
        ShadowToast.reset()
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        pump(2)
    }

    fun item(label: String) {
        val dialog = dialog()!!
        val items = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }
        // Takes the first list item whose text contains label. index is cast for the same reason
        // as in press.
        val index = items.indexOfFirst { it.contains(label) }.takeIf { it >= 0 } ?: fail("No item $label in $items")
        ShadowToast.reset()
        shadowOf(dialog).clickOnItem(index as Int)
        pump(2)
    }

    companion object {
        /**
         * Seeded from the clock so numbers differ between runs. It is shared by every Screen in
         * the process, so numbers also differ within a run.
         */
        private var counter = (System.nanoTime() % 1_000_000).toInt()

        /**
         * Seven zero-padded digits follow +7900: a counter of 4321 gives +79000004321. Past
         * 9_999_999 the number grows longer.
         */
        fun phone(): String = "+7900%07d".format(counter++)

        private val open = mutableListOf<Screen>()

        fun start() = Host.start()

        /** Ends every activity of the test, so no late result of one reaches the next test. */
        fun closeAll() {
            // Pumps first so pending results land on their own activity, and skips any activity a
            // test has already destroyed.
            open.forEach { it.pump(4); if (!it.activity.isDestroyed) it.controller.pause().stop().destroy() }
            open.clear()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
