/*
 * The app's one screen, built in code: sign-in without a session; with one, three tabs (home,
 * cabinet, settings). Network calls run on one worker thread and their results come back to the
 * main thread; errors reach the user through ConnectionErrorMessage.forUser and ThemeToast.
 * Deep links open an invitation or a family member's sign-in, and a reminder opens the cabinet.
 */
package ru.ixnorio.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.OpenableColumns
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every screen is rebuilt from nothing into root by render. Anything that must outlive a rebuild
 * is kept in this activity's fields or in IxnoRioApplication: the cached account, the connection
 * state, the selected country and the open checkout operation.
 */
class MainActivity : Activity() {
    val app: IxnoRioApplication get() = application as IxnoRioApplication
    internal val api: IxnoRioApi get() = app.api
    /** The device that the power button, repair and pause act on: a phone of the account or the imported profile. */
    var chosenDevice: String? = null
    private val palette by lazy { AppTheme.palette(this) }
    /**
     * With a single thread, background jobs run one at a time in the order they were submitted.
     * For example, a repair's check and its report upload finish before an account reload queued
     * after them starts.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Each background result is posted through this handler, so its callback runs on the main
     * thread, where views may be touched.
     */
    private val main = Handler(Looper.getMainLooper())
    private lateinit var root: LinearLayout
    /**
     * Holds "home", "cabinet" or "settings". render treats any other value as home, and the
     * cabinet tab button stores "cabinet" even though its key is "account".
     */
    private var tab = "home"
    /**
     * status, light and power belong to the home screen only. render sets them to null and home()
     * fills them, so a non-null status means the home screen is currently shown.
     */
    private var status: TextView? = null
    private var light: ImageView? = null
    private var power: View? = null
    /**
     * A token taken from an invitation deep link. While it is set, render shows only the
     * invitation screen, even when a session exists.
     */
    private var invitation: String? = null
    /**
     * The phone and slot of a family member waiting to sign in. While it is set, render shows the
     * member sign-in form instead of the tabs, even when a session exists.
     */
    private var member: Pair<String, Int>? = null
    /**
     * The autopay checkbox of the checkout form that is currently open; runCheckout reads it when
     * the order is placed.
     */
    private var checkoutAutopay: CheckBox? = null
    /**
     * The device id chosen for "В файл". It is kept from the create-document request until
     * onActivityResult handles EXPORT.
     */
    private var exportDevice: String? = null
    /**
     * The repair report queue, stored as one string under "items" in the "repair_outbox"
     * preferences. It is built lazily on first use.
     */
    private val outbox by lazy {
        val prefs = getSharedPreferences("repair_outbox", MODE_PRIVATE)
        // The writer uses commit rather than apply, so the queue is saved before the call returns.
        // This matters because sendReports marks entries as accepted one after another on the
        // worker thread.
        RepairOutbox({ prefs.getString("items", null) }, { prefs.edit().putString("items", it).commit() })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        AppTheme.apply(this)
        super.onCreate(savedInstanceState)
        AppTheme.bars(this)
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(24), dp(20), dp(24)) }
        setContentView(ScrollView(this).apply { background = MonochromeBackdrop(palette.dark); addView(root) })
        VpnPauseService.cleanExpired(this, app)
        // The launch intent goes through the same path as intents delivered later through
        // onNewIntent.
        open(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so a later read of intent sees this deep link rather than
        // the one that started the activity.
        setIntent(intent)
        open(intent)
    }

    override fun onResume() {
        super.onResume()
        // Recovery status changes redraw the screen only while home is showing; on other tabs they
        // are ignored.
        app.recovery.listener = { if (status != null) render() }
        // Redraws home when returning to the app, so the status reflects what happened while the
        // activity was paused.
        if (status != null) render()
        // An order is still open when returning, for example from the payment page. Its state is
        // fetched again, and paymentState either closes it or reopens the page.
        app.checkoutOperation?.let { operation -> background({ api.homePayment(operation) }) { paymentState(it) } }
    }

    override fun onPause() {
        // The listener is removed while the activity is paused, so recovery events no longer
        // redraw a screen that is not visible.
        app.recovery.listener = null
        super.onPause()
    }

    override fun onDestroy() {
        // Jobs already queued still run after shutdown, but their results are dropped by the
        // isDestroyed check in background.
        worker.shutdown()
        super.onDestroy()
    }

    /**
     * An invitation token takes priority: it is stored and rendered, and the member link and the
     * cabinet extra are not looked at.
     */
    private fun open(intent: Intent?) {
        val link = intent?.dataString
        InvitationLink.token(link, intent?.getStringExtra("token"))?.let { invitation = it; return render() }
        // A family-login link or the phone and slot extras set member. The slot defaults to 0 when
        // the extra is missing.
        InvitationLink.login(link, intent?.getStringExtra("phone"), intent?.getIntExtra("slot", 0) ?: 0)?.let { member = it }
        if (intent?.getBooleanExtra("open_cabinet", false) == true) tab = "cabinet"
        // The sign-in screen for a pending member is drawn by this refresh, because render checks
        // member before it checks the session.
        refresh()
    }

    // ---- plumbing ----

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * Runs work on the worker and passes its value to done on the main thread. On failure, done is
     * skipped and only a toast is shown.
     */
    private fun <T> background(work: () -> T, done: (T) -> Unit = {}) {
        // Read on the main thread before the work starts. A failure can then tell whether the call
        // itself ended a session that existed beforehand.
        val signedIn = api.hasSession()
        worker.execute {
            // Only Exception is caught, so the cast to Exception in the failure branch always
            // holds.
            val result = try { Result.success(work()) } catch (error: Exception) { Result.failure(error) }
            main.post {
                // Results that arrive after the activity is destroyed are discarded, so no
                // callback touches dead views.
                if (isDestroyed) return@post
                result.fold(done) {
                    toast(ConnectionErrorMessage.forUser(it as Exception))
                    // A 401 drops the session: the sign-in screen replaces the stale one.
                    if (signedIn && !api.hasSession()) render()
                }
            }
        }
    }

    private fun toast(message: String) = ThemeToast.makeText(this, message, Toast.LENGTH_LONG).show()

    /** Runs a check on the main thread and shows its message instead of throwing. */
    private fun checked(action: () -> Unit) = try { action() } catch (error: Exception) { toast(ConnectionErrorMessage.forUser(error)) }

    /**
     * Defaults are 15sp text in the palette's ink colour, with 6dp of padding above and below.
     */
    private fun text(value: CharSequence, size: Float = 15f, color: Int = palette.ink) = TextView(this).apply {
        text = value; textSize = size; setTextColor(color); setPadding(0, dp(6), 0, dp(6))
    }

    /**
     * Labels keep their original case; clicking runs action directly on the main thread.
     */
    private fun button(label: String, action: () -> Unit) = Button(this).apply {
        text = label; isAllCaps = false; setOnClickListener { action() }
    }

    private fun field(hint: String, value: String = "", type: Int = InputType.TYPE_CLASS_TEXT) = EditText(this).apply {
        this.hint = hint; setText(value); inputType = type; setTextColor(palette.ink); setHintTextColor(palette.muted)
    }

    /**
     * Toggle changes run inside checked, so an exception from the setter becomes a toast instead
     * of a crash.
     */
    private fun switch(label: String, on: Boolean, change: (Boolean) -> Unit) = Switch(this).apply {
        text = label; isChecked = on; setTextColor(palette.ink); setOnCheckedChangeListener { _, value -> checked { change(value) } }
    }

    private fun row(vararg views: View) = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        // Every child gets zero width and a weight of 1, so the children share the row equally.
        // For example, three buttons each take a third of the width.
        views.forEach { addView(it, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)) }
    }

    /** An icon of a fixed size before a label. */
    private fun leading(icon: View, size: Int, label: View) = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        // Leaves a 12dp gap between the icon and the label.
        addView(icon, LinearLayout.LayoutParams(size, size).apply { marginEnd = dp(12) })
        addView(label)
    }

    private fun add(vararg views: View) = views.forEach { root.addView(it) }

    /**
     * Chooses the dark or light dialog style to match the current palette.
     */
    private fun dialog() = AlertDialog.Builder(this, if (palette.dark) R.style.IxnoRioDarkDialog else R.style.IxnoRioDialog)

    /**
     * Fields are stacked vertically in a padded column. The action runs inside checked, so a
     * validation exception from, for example, ClientRules or DeviceNameRules appears as a toast.
     */
    private fun form(title: String, vararg fields: View, action: () -> Unit) {
        val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0) }
        fields.forEach { content.addView(it) }
        dialog().setTitle(title).setView(content).setNegativeButton("Отмена", null)
            .setPositiveButton("Готово") { _, _ -> checked(action) }.show()
    }

    /**
     * A fresh random UUID with its dashes removed, which gives 32 hex characters. Each server
     * change gets its own id.
     */
    private fun operation() = UUID.randomUUID().toString().replace("-", "")

    private fun list(data: JSONObject?, key: String): List<JSONObject> {
        // A null object or a missing key gives an empty list, and elements that are not JSON
        // objects are skipped.
        val array = data?.optJSONArray(key) ?: JSONArray()
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }

    private fun openLink(link: String, allowed: Boolean) {
        // The caller decides whether the link is allowed, through ClientRules.paymentLink or
        // ClientRules.websiteLink. A rejected link produces only a toast.
        if (allowed) startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) else toast("Ссылка не прошла проверку")
    }

    private fun refresh() {
        // Draws at once from the cached account. With a session, it then reloads the account and
        // draws again when the reply arrives.
        render()
        if (api.hasSession()) showAccount { api.account() }
    }

    /** Runs [work] on the worker and shows the account that it returns. */
    private fun showAccount(work: () -> JSONObject) = background(work) { app.account = it; render() }

    /**
     * An empty object stands in when nothing is cached, so every opt lookup returns its default
     * value instead of failing.
     */
    private fun account() = app.account ?: JSONObject()

    private fun accountNumber() = account().optString("account_number")

    /**
     * Null when the store cannot be built for the current account number.
     */
    private fun imported() = runCatching { ImportedConfigStore(this, accountNumber()) }.getOrNull()

    private fun render() {
        root.removeAllViews()
        // Drops the references to the old home views, so showStatus cannot update views that were
        // just removed.
        status = null; light = null; power = null
        // Precedence is: invitation first, then sign-in (no session, or a pending member), then
        // the three tabs.
        if (invitation != null) return invitationScreen(invitation!!)
        if (!api.hasSession() || member != null) return signIn()
        val tabs = listOf("home" to "Главная", "account" to "Кабинет", "settings" to "Настройки")
        add(row(*tabs.map { (kind, label) ->
            button(label) { tab = if (kind == "account") "cabinet" else kind; refresh() }.apply {
                setCompoundDrawablesWithIntrinsicBounds(null, NavigationGlyph(kind, palette.ink, dp(24)), null, null)
            }
        }.toTypedArray()))
        when (tab) {
            "cabinet" -> cabinet()
            "settings" -> settings()
            else -> home()
        }
    }

    // ---- sign-in, registration, family member ----

    private fun signIn() {
        // Width -1 is MATCH_PARENT, so the title spans the screen at a height of 180dp.
        add(WelcomeTitle(this).apply { layoutParams = LinearLayout.LayoutParams(-1, dp(180)) })
        // A pending member sees only the member password form. member is cleared only after
        // loginMember succeeds, so a failed attempt keeps this form on screen.
        member?.let { (phone, slot) ->
            val secret = field("Пароль участника", type = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
            add(text("Вход участника семьи: $phone"), secret, button("Войти как участник") {
                background({ api.loginMember(phone, slot, secret.text.toString()) }) { member = null; signedIn() }
            })
            return
        }
        val phone = field("Телефон", type = InputType.TYPE_CLASS_PHONE)
        val secret = field("Пароль", type = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val name = field("ФИО (для регистрации)")
        // Sign-in and registration share the same phone and password fields, and their text is
        // read at the moment of the click.
        add(phone, secret, button("Войти") {
            background({ api.login(phone.text.toString(), secret.text.toString()) }) { signedIn() }
        }, name, button("Зарегистрироваться") {
            checked {
                // The name is validated before any network call; an invalid name throws inside
                // checked and appears as a toast.
                val fullName = ClientRules.fullName(name.text.toString())
                background({ api.register(fullName, phone.text.toString(), secret.text.toString()) }) { signedIn() }
            }
        })
    }

    private fun signedIn() {
        // Every successful sign-in, registration or member login lands on the home tab.
        tab = "home"
        ReminderNotifications.schedule(this)
        refresh()
    }

    private fun signOut() {
        // The tunnel, any pause and the reminders are stopped locally before the server logout is
        // queued.
        app.recovery.disconnect { }
        VpnPauseService.cancel(this)
        ReminderNotifications.clear(this)
        // The logout is wrapped in runCatching, so the worker never sees a failure. The local
        // account and chosen device are therefore cleared even when logout fails.
        background({ runCatching { api.logout() } }) { app.account = null; chosenDevice = null; refresh() }
    }

    private fun invitationScreen(token: String) {
        // The heading and the cancel button are added at once, while the preview form is appended
        // after them when its reply arrives, so the form appears below "Отмена".
        add(text("Приглашение в семью", 20f))
        background({ api.previewInvitation(token) }) { preview ->
            val secret = field("Пароль для входа", type = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
            add(text(preview.optString("description")), secret, button("Принять приглашение") {
                background({ api.acceptInvitation(token, secret.text.toString()) }) { accepted ->
                    invitation = null
                    // Reopens MainActivity with a family-login link plus the phone and slot from
                    // the accept reply. open() passes these to InvitationLink.login, which leads
                    // to the member sign-in form.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("ixnorio://family/login/"), this, MainActivity::class.java)
                        .putExtra("phone", accepted.optString("phone")).putExtra("slot", accepted.optInt("slot")))
                }
            })
        }
        add(button("Отмена") { invitation = null; refresh() })
    }

    // ---- home: power button, country, add this phone, repair, pause ----

    private fun home() {
        val data = account()
        // The id of the profile imported for this account, or null if ImportedConfigRules.id
        // throws.
        val local = runCatching { ImportedConfigRules.id(accountNumber()) }.getOrNull()
        // The imported profile is the target when keepLocal agrees, given its id, the account
        // number and whether the store is selected with a profile that loads. Otherwise the phone
        // comes from AppScreenRules.selectedPhone, which receives the connected device id only
        // while connected. The result is null when neither gives a device.
        chosenDevice = if (ImportedConfigRules.keepLocal(local, accountNumber(), imported()?.run { selected() && load() != null } == true)) local
        else AppScreenRules.selectedPhone(data, app.connectedDeviceId.takeIf { app.connected }, app.selectedCountry, app.connected)?.optString("id")
        val summary = VpnAccountSummary.describe(data)
        add(text(summary.title, 18f), text(summary.detail, 13f, palette.muted))
        light = ImageView(this)
        status = text("")
        // The icon and the status text are kept in fields so that showStatus can repaint them
        // without a full render.
        add(leading(light!!, dp(14), status!!))
        power = View(this).apply { setOnClickListener { power() } }
        // The power button is a 180dp square centred horizontally; its look is set by showStatus.
        root.addView(power, LinearLayout.LayoutParams(dp(180), dp(180)).apply { gravity = Gravity.CENTER_HORIZONTAL })
        showStatus(app.recovery.status)
        val countries = AppScreenRules.countries(data)
        // A country picked explicitly wins. Otherwise the node of the chosen device among the
        // active phones is used, which is null when the device is not among them.
        val node = app.selectedCountry ?: AppScreenRules.activePhones(data).firstOrNull { it.optString("id") == chosenDevice }?.optString("node")
        val place = CountryPresentation.forNode(node, countries.firstOrNull { it.id == node }?.title ?: "")
        add(button("${place.flag} ${place.title} · ${place.detail}") { chooseCountry(countries) }.apply {
            // When CountryPresentation returns the "◎" flag, a drawn 24dp globe is placed before
            // the label.
            if (place.flag == "◎") setCompoundDrawables(GlobeGlyph(palette.muted).apply { setBounds(0, 0, dp(24), dp(24)) }, null, null, null)
        })
        val slot = AppScreenRules.slot(data)
        // Offered only when no device is chosen and the account has a free slot. Without a
        // selected node, the first available country is used, and addPhone asks for a country when
        // there is none.
        if (chosenDevice == null && slot != null) add(button("Добавить этот телефон") { addPhone(slot, node ?: countries.firstOrNull { it.available }?.id) })
        add(button("Починить VPN") { repair() })
        // A stored pause always offers its end. A new five-minute pause is offered only while
        // connected, so a disconnected VPN with no pause shows neither button.
        when {
            VpnPauseStore(this).load() != null -> add(button("Завершить паузу") { VpnPauseService.cancel(this); render() })
            app.connected -> add(button("Пауза на 5 минут") { pause() })
        }
    }

    private fun showStatus(text: String) {
        val connected = app.connected
        // The recovery text is shown only when VpnHomeNotice.visible accepts it for the current
        // state; otherwise a plain on or off line is shown.
        status?.text = if (VpnHomeNotice.visible(text, connected)) text else if (connected) "VPN включён" else "VPN выключен"
        light?.setImageDrawable(StatusLight(connected, dp(14), palette.dark))
        power?.background = GraphitePower(connected, palette.dark)
        power?.contentDescription = if (connected) "Выключить VPN" else "Включить VPN"
    }

    private fun power() {
        if (app.connected) {
            // Redraws after the disconnect whether or not it worked; only a failure adds a toast.
            app.recovery.disconnect { success -> if (!success) toast("Не удалось выключить VPN"); render() }
            return
        }
        // A non-null intent means the user must still grant VPN permission. Its result returns to
        // onActivityResult as VPN_PERMISSION, which then calls connect.
        val permission = GoBackend.VpnService.prepare(this)
        if (permission != null) startActivityForResult(permission, VPN_PERMISSION) else connect()
    }

    private fun connect() {
        // Needs a chosen device. The return of toast ends the method early when there is none.
        val device = chosenDevice ?: return toast("Нет телефона с активной подпиской")
        // Pending recovery work is cancelled before the tunnel is brought up again by hand.
        app.recovery.cancelPending()
        showAccount { up(device) }
    }

    /** Brings the tunnel up with the device's prepared config, as the pause and recovery code do. */
    private fun up(device: String): JSONObject {
        // If preparing or raising the tunnel throws, the active config, device and routing stay as
        // they were, and background shows the error.
        val (account, config) = prepareVpn(device)
        app.setTunnelState(Tunnel.State.UP, config)
        app.activeConfig = config
        app.connectedDeviceId = device
        app.appliedRouting = SplitRoutingPreferences.load(this)
        return account
    }

    /**
     * Public so that code outside this activity can prepare the same profile; a new loader is
     * built on every call.
     */
    fun prepareVpn(device: String): Pair<JSONObject, Config> = VpnProfileLoader(this, api).prepare(device)

    private fun chooseCountry(countries: List<AppScreenRules.Country>) {
        // Unavailable countries remain in the list with a "Недоступно · " prefix, so a tapped
        // index always matches the countries list.
        val labels = countries.map { (if (it.available) "" else "Недоступно · ") + CountryPresentation.forNode(it.id, it.title).let { p -> "${p.flag} ${it.title}" } }
        dialog().setTitle("Страна").setItems(labels.toTypedArray()) { _, index ->
            val country = countries[index]
            if (!country.available) return@setItems toast("Этот сервер сейчас недоступен")
            val device = chosenDevice?.takeIf(RepairDiagnostic::deviceAllowed)
            // A device that RepairDiagnostic.deviceAllowed rejects, or having no device, only
            // changes the local country choice; nothing is sent to the server.
            if (device == null) { app.selectedCountry = country.id; return@setItems render() }
            showAccount {
                // The server change goes through a ChooseCountryControlConnection with a fresh
                // operation id. selectedCountry is stored only after the change succeeds.
                api.withConnection(ChooseCountryControlConnection(VpnTrafficProbe(this))) { api.changeServer(device, country.id, operation()) }
                app.selectedCountry = country.id
                // If this device is the one currently connected, the tunnel is rebuilt with the
                // new config. Otherwise only the account is reloaded.
                if (app.connected && app.connectedDeviceId == device) up(device) else api.account()
            }
        }.show()
    }

    private fun addPhone(slot: JSONObject, node: String?) {
        if (node == null) return toast("Выберите страну")
        showAccount {
            // Uses the normalised device model as the phone's name, with "Телефон" as the
            // fallback.
            api.addDevice(slot.optString("id"), DeviceNameRules.normalize(android.os.Build.MODEL ?: "Телефон"), node, operation())
            api.account()
        }
    }

    private fun repair() {
        val device = chosenDevice ?: return toast("Нет телефона с активной подпиской")
        // Without a session marker, the repair silently does nothing.
        val session = api.sessionMarker() ?: return
        // Seeded with the value returned by cancelPending, so RepairOutcomeActions starts from the
        // operation that just cancelled pending recovery.
        val operation = Ref.LongRef().apply { element = app.recovery.cancelPending() }
        val probe = VpnTrafficProbe(this)
        // Captures the connection state, active config and routing as they are at the tap. The
        // applied routing is used when present, and the saved routing otherwise.
        val actions = RepairOutcomeActions(this, operation, session, device, probe, Ref.ObjectRef(), app.connected,
            app.activeConfig, app.appliedRouting ?: SplitRoutingPreferences.load(this))
        // The network version and the start time are taken before the work is queued.
        // elapsedRealtime keeps the measured duration unaffected by changes to the wall clock.
        val network = app.recovery.networkVersion()
        val started = SystemClock.elapsedRealtime()
        status?.text = "Проверяем VPN…"
        background({
            // Allows only one repair at a time. A second tap fails with this message, which
            // background shows as a toast.
            check(app.repairInProgress.compareAndSet(false, true)) { "Проверка VPN уже идёт" }
            // The flag is cleared in finally, so a repair that throws does not block later ones.
            val result = try { VpnRepairFlow.run(actions) } finally { app.repairInProgress.set(false) }
            if (app.connected) app.connectedDeviceId = device
            // VpnRepairFlow.forNetwork adjusts the result, given whether the network is still the
            // one recorded at the start.
            val shown = VpnRepairFlow.forNetwork(result, app.recovery.sameNetwork(network))
            // Only devices that RepairDiagnostic.deviceAllowed accepts, with a result other than
            // CANCELLED, are queued. Each entry gets its own random operation id, the duration,
            // the app version and the wall-clock time.
            if (RepairDiagnostic.deviceAllowed(device) && shown != VpnRepairFlow.Result.CANCELLED) {
                outbox.add(RepairOutbox.Entry(session, UUID.randomUUID().toString(), device, shown,
                    RepairDiagnostic.duration(started, SystemClock.elapsedRealtime()), BuildConfig.VERSION_NAME, System.currentTimeMillis()))
            }
            // Returns the result shown to the user together with the last ticket that sendReports
            // received, which may be null.
            shown to sendReports(session, probe)
        }) { (result, ticket) ->
            app.recovery.report(VpnRepairFlow.trafficStatus(result))
            render()
            val message = dialog().setTitle("Починить VPN").setMessage(VpnRepairFlow.message(result)).setPositiveButton("OK", null)
            // When RepairDiagnostic.needsHelp returns true, "Поддержка" switches to the cabinet
            // and opens the support form, filled in with the ticket number when there is one.
            if (RepairDiagnostic.needsHelp(result)) message.setNeutralButton("Поддержка") { _, _ ->
                tab = "cabinet"; render(); support(ticket?.let { "Обращение $it: VPN не заработал после починки" } ?: "VPN не заработал после починки")
            }
            message.show()
        }
    }

    /** Sends the queued repair reports over the control connection; a failed one stays for the next try. */
    private fun sendReports(session: String, probe: VpnTrafficProbe): String? {
        // The loop ends when the queue has nothing to reserve for this session, or on the first
        // failed send.
        var ticket: String? = null
        while (true) {
            val entry = outbox.reserve(session, System.currentTimeMillis()) ?: return ticket
            val reply = try {
                api.withConnection(SendRepairControlConnection(probe)) {
                    api.reportRepair(entry.device, entry.operation, entry.result, entry.duration, entry.version)
                }
            } catch (_: Exception) { return ticket }
            // An entry leaves the queue only after the server replies to it.
            outbox.accepted(entry.operation)
            // A later non-empty ticket replaces an earlier one. For example, if the first report
            // returns a ticket and the second returns none, the first ticket is kept.
            ticket = RepairDiagnostic.ticket(reply.optString("ticket")) ?: ticket
        }
    }

    private fun pause() = checked {
        // Without a connected device id, the check returns and nothing happens.
        VpnPauseService.begin(this, app, app.connectedDeviceId ?: return@checked)
        render()
    }

    // ---- cabinet ----

    private fun cabinet() {
        val data = account()
        // Shows a 56dp avatar beside the account number and the customer's full name, which is
        // empty when missing.
        add(leading(View(this).apply { background = ProfileAvatar() }, dp(56),
            text("Счёт ${accountNumber()}\n${data.optJSONObject("customer")?.optString("full_name").orEmpty()}", 16f)))
        val summary = VpnAccountSummary.describe(data)
        add(text(summary.title, 18f), text(summary.detail, 13f, palette.muted))
        for (subscription in list(data, "subscriptions").sortedWith(CabinetPlanComparator())) {
            // The limit comes from ClientRules.phoneLimit, given the plan name, the base limit and
            // the number of extra phones.
            val limit = ClientRules.phoneLimit(subscription.optString("plan"), subscription.optInt("limit"), subscription.optInt("extras"))
            add(text("Тариф ${subscription.optString("plan")} · ${if (subscription.optBoolean("active")) "активен" else "не активен"} · телефонов до $limit"))
            add(button("Продлить") { checkout(subscription) })
            // The button appears only for subscriptions that AutopayRules.canDisable accepts.
            if (AutopayRules.canDisable(subscription)) add(button("Отключить автопродление") {
                showAccount { api.disableAutopay(subscription.optString("id")); api.account() }
            })
        }
        add(button("Купить тариф") { checkout(null) })
        add(text("Устройства", 18f))
        val used = AppScreenRules.activePhones(data).map { it.optString("id") }.toSet()
        // A device missing "revoked" reads as 0 and is listed. Devices that are not active phones
        // are marked as "не активно".
        for (device in list(data, "devices").filter { it.optInt("revoked") == 0 }) device(data, device, device.optString("id") in used)
        add(text("Свой профиль", 18f))
        val store = imported()
        val profile = store?.load()
        // Controls appear only when the store can be built and a profile loads. Each action runs
        // inside checked and redraws even when it fails.
        if (store != null && profile != null) {
            add(text("${profile.label}${if (store.selected()) " · используется" else ""}"))
            add(row(button("Использовать") { checked { store.select(true) }; render() },
                button("Серверный профиль") { checked { store.select(false) }; render() },
                button("Удалить") { checked { store.clear() }; render() }))
        }
        add(button("Импортировать .conf") {
            // Any file type can be picked; the result comes back to onActivityResult as IMPORT.
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), IMPORT)
        })
        // The family and router sections each insert an empty container at once and fill it later,
        // so their content stays between the profile block and the bottom buttons.
        family()
        router()
        add(button("Профиль") { profile() }, button("Поддержка") { support("") }, button("Выйти") { signOut() })
    }

    private fun device(data: JSONObject, device: JSONObject, active: Boolean) {
        val id = device.optString("id")
        val place = CountryPresentation.forNode(device.optString("node"), "")
        val route = EndpointRoutePresentation.label(device)
        // Without a label, the first 8 characters of the id are shown. The entry route is appended
        // only when EndpointRoutePresentation returns one.
        add(text("${device.optString("label", id.take(8))} · ${place.flag} ${place.title}${route?.let { " · вход: $it" } ?: ""}${if (active) "" else " · не активно"}"))
        add(row(button("Вход") { chooseRoute(device) }, button("Имя") { rename(device) }, button("Отозвать") {
            dialog().setMessage("Отозвать устройство?").setNegativeButton("Нет", null).setPositiveButton("Отозвать") { _, _ ->
                showAccount { api.revokeDevice(id); api.account() }
            }.show()
        }))
        // The file and share buttons appear only when ConfigExportRules.allowed permits this
        // device.
        if (ConfigExportRules.allowed(data, id)) add(row(button("В файл") {
            // Remembered for onActivityResult, which fetches the config only after the user has
            // picked a destination.
            exportDevice = id
            startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/octet-stream").putExtra(Intent.EXTRA_TITLE, ConfigExportRules.filename(device)), EXPORT)
        }, button("Поделиться") { share(id) }))
    }

    private fun chooseRoute(device: JSONObject) {
        val route = device.optJSONObject("endpoint_route") ?: return toast("Выбор входа недоступен")
        val options = list(route, "options")
        // The tapped index selects the option, and the route's revision is sent along with the
        // choice.
        dialog().setTitle("Вход в VPN").setItems(options.map { it.optString("label") }.toTypedArray()) { _, index ->
            showAccount { api.chooseRoute(device.optString("id"), options[index].optString("id"), route.optInt("revision")); api.account() }
        }.show()
    }

    private fun rename(device: JSONObject) {
        val name = field("Имя устройства", device.optString("label"))
        form("Имя устройства", name) {
            // An exception from normalising the name is shown as a toast inside the form, and
            // nothing is sent.
            val label = DeviceNameRules.normalize(name.text.toString())
            // Sends both the new label and the label shown when the form opened, with a fresh
            // operation id.
            showAccount { api.renameDevice(device.optString("id"), label, device.optString("label"), operation()); api.account() }
        }
    }

    private fun share(id: String) = background({
        val directory = File(cacheDir, "config-share").apply { mkdirs() }
        // The file name is built by ConfigExportRules.shareFilename from the first 12 characters
        // of a fresh operation id.
        val file = File(directory, ConfigExportRules.shareFilename(operation().take(12)))
        val bytes = api.config(id)
        // The config bytes are overwritten with zeros after the write, even when the write fails.
        try { file.writeBytes(bytes) } finally { bytes.fill(0) }
        // The returned content URI names the file under the configshare authority, and the chooser
        // grants the receiving app read access to it.
        Uri.parse("content://$packageName.configshare/${file.name}")
    }) { uri ->
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("application/octet-stream")
            .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Конфигурация"))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK is ignored, including a cancelled permission, import or
        // export.
        if (resultCode != RESULT_OK) return
        val uri = data?.data
        when (requestCode) {
            VPN_PERMISSION -> connect()
            IMPORT -> if (uri != null) importProfile(uri)
            EXPORT -> {
                val id = exportDevice ?: return
                if (uri != null) background({
                    val bytes = api.config(id)
                    // The config is downloaded again for the chosen URI, and the bytes are zeroed
                    // afterwards whether or not the write succeeded.
                    try { contentResolver.openOutputStream(uri)!!.use { it.write(bytes) } } finally { bytes.fill(0) }
                }) { toast("Конфигурация сохранена") }
            }
        }
    }

    private fun importProfile(uri: Uri) = background({
        // Uses the document's display name, or the last path segment when the query gives none.
        val name = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment.orEmpty()
        val label = ImportedConfigRules.label(name)
        // Reads at most one byte past MAX_BYTES. A longer file therefore yields exactly MAX_BYTES
        // + 1 bytes, which can be told apart from a file at the limit.
        val bytes = contentResolver.openInputStream(uri)!!.use { it.readNBytes(ImportedConfigRules.MAX_BYTES + 1) }
        ImportedConfigStore(this, accountNumber()).save(label, ImportedConfigRules.text(bytes))
    }) { toast("Профиль импортирован"); render() }

    // ---- family ----

    private fun family() {
        add(text("Семья", 18f))
        val section = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(section)
        // Runs a family action, then its follow-up, then a full redraw, so the section reflects
        // the server's new state.
        fun action(name: String, data: JSONObject = JSONObject(), after: (JSONObject) -> Unit = {}) =
            background({ api.familyAction(name, data) }) { after(it); render() }
        background({ api.family() }) { family ->
            if (!family.optBoolean("enabled")) {
                section.addView(button("Создать семью") { action("create") })
                return@background
            }
            list(family, "members").forEach { section.addView(text("Участник ${it.optInt("slot")}: ${it.optString("phone")}")) }
            list(family, "invitations").forEach { invite ->
                section.addView(row(text("Приглашение ${invite.optString("phone")}"), button("Отменить") {
                    action("cancel_invite", JSONObject().put("id", invite.optString("id")))
                }))
            }
            val phone = field("Телефон участника", type = InputType.TYPE_CLASS_PHONE)
            section.addView(phone)
            section.addView(button("Пригласить") {
                // The invite reply's link is passed to a share chooser, so it can be sent to the
                // invited person.
                action("invite", JSONObject().put("phone", phone.text.toString())) {
                    startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, it.optString("link")), "Приглашение"))
                }
            })
            section.addView(button("Отключить семью") { action("disable") })
        }
    }

    // ---- plans, payment, router, profile, support ----

    private fun checkout(subscription: JSONObject?) {
        // Spinner positions index into this list. For example, position 1 orders "phones".
        val plans = listOf("bundle", "phones", "mobile")
        val plan = Spinner(this).apply { adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, plans) }
        val extras = field("Дополнительные телефоны", "0", InputType.TYPE_CLASS_NUMBER)
        val email = field("E-mail для чека", account().optJSONObject("customer")?.optString("email").orEmpty())
        val autopay = CheckBox(this).apply { text = "Автопродление"; setTextColor(palette.ink) }
        // Autopay is shown only when AutopayRules.canBind accepts this account and subscription.
        // It starts disabled, and the item listener handles it once a payment method is selected.
        autopay.visibility = if (AutopayRules.canBind(account(), subscription)) View.VISIBLE else View.GONE
        val method = Spinner(this).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, listOf("СБП", "Банковская карта"))
            onItemSelectedListener = CheckoutFormItemListener(autopay)
        }
        autopay.isEnabled = false
        checkoutAutopay = autopay
        // The plan spinner is shown only for a new purchase. A renewal sends the subscription id
        // and an empty plan.
        val fields = if (subscription == null) arrayOf(plan, extras, email, method, autopay) else arrayOf(extras, email, method, autopay)
        form(if (subscription == null) "Купить тариф" else "Продлить", *fields) {
            // Position 1 of the method spinner means bank card; any other position sends sbp.
            MainActivityCheckoutAction(this, subscription?.optString("id").orEmpty(), if (subscription == null) plans[plan.selectedItemPosition] else "",
                if (method.selectedItemPosition == 1) "bank_card" else "sbp", extras, email).invoke()
        }
    }

    /** Opens an order with one operation id kept while it is open, then its payment page. */
    fun runCheckout(subscription: String, plan: String, method: String, extras: EditText, email: EditText): Any {
        // Text that is not a number counts as zero extra phones. For example, "abc" becomes 0.
        val count = extras.text.toString().toIntOrNull() ?: 0
        val mail = email.text.toString().trim()
        // Autopay is requested only when the checkbox is both enabled and checked.
        val autopay = checkoutAutopay?.run { isEnabled && isChecked } == true
        // Reuses the open operation, so repeated attempts send the same id until paymentState sees
        // "paid" and clears it.
        val operation = app.checkoutOperation ?: UUID.randomUUID().toString().also { app.checkoutOperation = it }
        return background({
            // Empty strings become null, so a renewal sends no plan and a new purchase sends no
            // subscription.
            api.checkout(subscription.ifEmpty { null }, plan.ifEmpty { null }, count, mail, method, operation, autopay)
            api.homePayment(operation)
        }) { paymentState(it) }
    }

    private fun paymentState(payment: JSONObject) {
        // Only "paid" closes the order. Any other state keeps the operation for the next onResume
        // check.
        if (payment.optString("state") == "paid") {
            app.checkoutOperation = null
            toast("Оплата получена")
            return refresh()
        }
        toast("Оплата: ${payment.optString("state")}")
        openPayment(payment)
    }

    /** Opens an unpaid order's payment page once the link passes ClientRules.paymentLink. */
    private fun openPayment(payment: JSONObject) {
        val link = payment.optString("payment_url")
        // Opens the page only when a URL is present and the state is "unpaid".
        if (link.isNotEmpty() && payment.optString("state") == "unpaid") openLink(link, ClientRules.paymentLink(link))
    }

    private fun router() {
        add(text("Домашний роутер", 18f))
        val section = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(section)
        background({ api.routerStatus() }) { router ->
            val connected = if (router.has("connected")) router.optBoolean("connected") else null
            section.addView(RouterArtwork(this, connected), LinearLayout.LayoutParams(-1, dp(140)))
            section.addView(text(router.optString("status", "Роутера нет")))
            val subscription = router.optString("subscription")
            // With no router subscription, an order form is shown; otherwise a renewal is offered,
            // using the customer's email and a fresh operation id.
            if (subscription.isEmpty()) {
                val model = field("Модель роутера", "standard")
                section.addView(model)
                section.addView(button("Заказать роутер") {
                    background({ api.requestHome(model.text.toString()) }) { order -> homeOrder(order) }
                })
            } else section.addView(button("Продлить роутер") {
                val email = account().optJSONObject("customer")?.optString("email").orEmpty()
                background({ api.renewHome(subscription, email, operation()) }) { order -> homeOrder(order) }
            })
        }
    }

    private fun homeOrder(order: JSONObject) {
        val id = order.optString("order_id")
        // A reply without an order id only redraws the screen; no payment is looked up.
        if (id.isEmpty()) return render()
        background({ api.homePayment(id) }) { payment ->
            toast("Оплата роутера: ${payment.optString("state")}")
            openPayment(payment)
            render()
        }
    }

    /**
     * The form is filled from the home account's profile, or from an empty object when there is
     * none.
     */
    private fun profile() = background({ api.homeAccount() }) { home ->
        val profile = home.optJSONObject("profile") ?: JSONObject()
        val name = field("ФИО", profile.optString("full_name"))
        val phone = field("Телефон", profile.optString("phone"), InputType.TYPE_CLASS_PHONE)
        val address = field("Адрес", profile.optString("address"))
        val email = field("E-mail", profile.optString("email"))
        form("Профиль", name, phone, address, email) {
            background({
                api.saveProfile(name.text.toString(), phone.text.toString(), address.text.toString(), email.text.toString())
                api.account()
            }) { app.account = it; toast("Профиль сохранён"); render() }
        }
    }

    private fun support(question: String) {
        val message = field("Ваш вопрос", question)
        form("Поддержка", message) {
            // A blank question is rejected before any request is sent.
            if (message.text.isBlank()) return@form toast("Напишите вопрос")
            background({ api.supportAnswer(message.text.toString()) }) { reply ->
                val link = reply.optString("link")
                val answer = dialog().setTitle("Поддержка").setMessage(reply.optString("answer")).setPositiveButton("OK", null)
                // The answer's link opens only after ClientRules.websiteLink approves it.
                if (link.isNotEmpty()) answer.setNeutralButton("Открыть") { _, _ -> openLink(link, ClientRules.websiteLink(link)) }
                answer.show()
            }
        }
    }

    // ---- settings ----

    private fun settings() {
        add(text("Автовосстановление", 18f))
        // Each switch writes straight to the recovery settings or the DNS filter when toggled.
        add(switch("Восстанавливать VPN после смены сети", app.recovery.enabled) { app.recovery.enabled = it })
        add(switch("Проверять VPN каждые 5 минут", app.recovery.periodicEnabled) { app.recovery.periodicEnabled = it })
        add(switch("Фильтр DNS", DnsFilter.enabled(this)) { DnsFilter.setEnabled(this, it) })
        // If loading the saved routing fails, the default policy is shown.
        val policy = runCatching { SplitRoutingPreferences.load(this) }.getOrElse { SplitRoutingPolicy() }
        add(button("Маршрутизация: ${policy.label()}") { splitRouting() }.apply {
            setCompoundDrawables(GoldenRoutingIcon().apply { setBounds(0, 0, dp(32), dp(32)) }, null, null, null)
        })
        add(text("Оформление", 18f))
        val current = AppTheme.choice(this)
        ThemeChoice.entries.forEach { choice ->
            add(button((if (choice == current) "● " else "○ ") + choice.label) { checked { AppTheme.save(this, choice); recreate() } })
        }
    }

    private fun splitRouting() {
        val modes = SplitRoutingPolicy.Mode.entries
        // The names are matched to SplitRoutingPolicy.Mode.entries by index, so their order must
        // follow the enum's order.
        val names = arrayOf("Все приложения через VPN", "Только выбранные через VPN", "Все, кроме выбранных")
        dialog().setTitle("Маршрутизация").setItems(names) { _, index ->
            val mode = modes[index]
            if (mode == SplitRoutingPolicy.Mode.ALL) return@setItems checked { SplitRoutingPreferences.save(this, SplitRoutingPolicy()); render() }
            // Lists every installed package except this app, sorted by name. Nothing is ticked at
            // first.
            val apps = packageManager.getInstalledApplications(0).map { it.packageName }.filter { it != packageName }.sorted()
            val picked = BooleanArray(apps.size)
            dialog().setTitle(names[index]).setMultiChoiceItems(apps.toTypedArray(), picked) { _, which, on -> picked[which] = on }
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Сохранить") { _, _ ->
                    val chosen = apps.filterIndexed { i, _ -> picked[i] }.toSet()
                    // An empty selection ends in an IllegalArgumentException from building or
                    // saving the policy, which is shown as a request to pick at least one app.
                    try { SplitRoutingPreferences.save(this, SplitRoutingPolicy(mode, chosen)); render() }
                    catch (_: IllegalArgumentException) { toast("Выберите хотя бы одно приложение") }
                }.show()
        }.show()
    }

    companion object {
        /**
         * Request codes that tell onActivityResult which of the three launched activities
         * returned.
         */
        private const val VPN_PERMISSION = 1
        private const val IMPORT = 2
        private const val EXPORT = 3
    }
}
