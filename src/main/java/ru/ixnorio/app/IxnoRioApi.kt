/*
 * Talks to the service's HTTP JSON API for one account and keeps a single session cookie that is
 * sent with every call. Each public method checks its arguments and, when it posts data, builds a
 * JSON body. All of them go through the private request, which sets headers, turns non-2xx codes
 * into user-facing messages, caps the response size and returns raw bytes for the caller to parse.
 * The session is read from the SessionStore once at construction and replaced only when a login or
 * register response carries a well-formed cookie. It is dropped on logout or on a 401, and changes
 * to it and to the store happen under the instance lock.
 */
package ru.ixnorio.app

import android.content.Context
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class IxnoRioApi(
    private val vault: SessionStore,
    private val openConnection: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
) {
    constructor(context: Context) : this(SessionVault(context))

    private val origin = "https://vpn-service.example"
    // Per-thread override set only inside withConnection; when it is empty, request falls back to
    // openConnection.
    private val scopedConnection = ThreadLocal<((URL) -> HttpURLConnection)?>()

    // Volatile so every thread sees the latest cookie; it is loaded from the store only here, and
    // after that only request and invalidate change it.
    @Volatile private var session: String? = vault.load()

    fun hasSession(): Boolean = session != null
    fun sessionMarker(): String? = ReminderRules.sessionMarker(session)

    // The cookie is stored inside request only if the login response carried a valid one, so the
    // check afterwards turns a missing session into the message shown to the user.
    fun login(phone: String, secret: String) {
        request(
            "/api/password/login",
            JSONObject().put("phone", phone).put("password", secret),
        )
        check(session != null) { "Сессия не получена. Попробуйте ещё раз." }
    }

    fun loginMember(phone: String, slot: Int, secret: String) {
        // Only member slots 2 and 3 are accepted; otherwise it posts to the same endpoint as
        // login, adding the member field.
        require(slot in 2..3)
        request(
            "/api/password/login",
            JSONObject()
                .put("phone", phone)
                .put("member", slot)
                .put("password", secret),
        )
        check(session != null) { "Сессия не получена. Повторите вход." }
    }

    fun family(): JSONObject = JSONObject(request("/api/mobile/family").toString(Charsets.UTF_8))

    fun familyAction(action: String, data: JSONObject): JSONObject {
        // The server receives only these four actions, and data is forwarded unchanged.
        require(action in setOf("create", "disable", "invite", "cancel_invite"))
        return JSONObject(request("/api/mobile/family", JSONObject().put("action", action).put("data", data)).toString(Charsets.UTF_8))
    }

    fun previewInvitation(token: String): JSONObject {
        // The token must be exactly 43 characters from letters, digits, underscore and dash; for a
        // 403 on this path, request prefers the server's own message.
        require(Regex("[A-Za-z0-9_-]{43}").matches(token))
        return JSONObject(request(
            "/api/mobile/family/invitation",
            JSONObject().put("action", "preview").put("token", token),
        ).toString(Charsets.UTF_8))
    }

    fun acceptInvitation(token: String, password: String): JSONObject {
        require(Regex("[A-Za-z0-9_-]{43}").matches(token))
        return JSONObject(request(
            "/api/mobile/family/invitation",
            JSONObject().put("action", "accept").put("token", token).put("password", password),
        ).toString(Charsets.UTF_8))
    }

    fun register(fullName: String, phone: String, password: String) {
        // The name is passed through ClientRules.fullName before sending, and terms_accepted is
        // always true.
        request("/api/register", JSONObject().put("full_name", ClientRules.fullName(fullName)).put("phone", phone).put("password", password).put("terms_accepted", true))
        check(session != null) { "Аккаунт создан. Войдите по телефону и паролю." }
    }

    fun account(): JSONObject {
        // Two sequential requests whose results are merged. optString gives an empty string for a
        // missing number, and a null profile leaves customer unset, since Android's org.json
        // removes a key that is put with null.
        val mobile = JSONObject(request("/api/mobile/me").toString(Charsets.UTF_8))
        val profile = homeAccount()
        mobile.put("account_number", profile.optString("account_number"))
        mobile.put("customer", profile.optJSONObject("profile"))
        return mobile
    }

    fun routerStatus(): JSONObject {
        // decodeToString decodes as UTF-8, the same as toString(Charsets.UTF_8) elsewhere.
        return JSONObject(request("/api/mobile/router-status").decodeToString())
    }

    fun reminders(): JSONObject = JSONObject(request("/api/mobile/reminders").decodeToString())

    fun homeAccount(): JSONObject {
        return JSONObject(request("/api/me").toString(Charsets.UTF_8))
    }

    fun saveProfile(fullName: String, phone: String, address: String, email: String) {
        request("/api/profile", JSONObject()
            .put("full_name", fullName)
            .put("phone", phone)
            .put("address", address)
            .put("email", email))
    }

    fun requestHome(model: String): JSONObject {
        // The plan id is fixed, so only the router model varies.
        return JSONObject(request("/api/routers", JSONObject()
            .put("plan_id", "home_v2")
            .put("model", model)).toString(Charsets.UTF_8))
    }

    fun renewHome(subscriptionId: String, email: String, operation: String): JSONObject {
        return JSONObject(request("/api/checkout", JSONObject()
            .put("subscription_id", subscriptionId)
            .put("email", email)
            .put("operation_id", operation)
            .put("terms_accepted", true)).toString(Charsets.UTF_8))
    }

    fun homePayment(orderId: String): JSONObject {
        return JSONObject(request("/api/payment/$orderId").toString(Charsets.UTF_8))
    }

    fun addDevice(subscription: String, label: String, node: String, operation: String) {
        request("/api/mobile/devices", JSONObject()
            .put("subscription", subscription)
            .put("label", label)
            .put("node", node)
            .put("operation", operation))
    }

    fun supportAnswer(message: String): JSONObject {
        val clean = message.trim()
        // Length is checked after trimming, so "   " is rejected while "  hi  " is sent as "hi".
        require(clean.length in 1..500)
        return JSONObject(request(
            "/api/mobile/assistant",
            JSONObject().put("message", clean),
        ).decodeToString())
    }

    fun reportRepair(
        device: String,
        operation: String,
        result: VpnRepairFlow.Result,
        durationMs: Long,
        version: String = BuildConfig.VERSION_NAME,
    ): JSONObject {
        // The operation must be 32 to 36 lowercase hex characters or dashes. The duration is
        // clamped below, so -5 becomes 0 and 400000 becomes 300000.
        require(RepairDiagnostic.deviceAllowed(device))
        require(Regex("[a-f0-9-]{32,36}").matches(operation))
        return JSONObject(request("/api/mobile/quality", JSONObject()
            .put("device", device)
            .put("operation", operation)
            .put("outcome", result.name)
            .put("duration_ms", durationMs.coerceIn(0, 300_000))
            .put("version", version)).toString(Charsets.UTF_8))
    }

    fun changeServer(device: String, node: String, operation: String) {
        // The device must be exactly 32 lowercase hex characters.
        require(Regex("[a-f0-9]{32}").matches(device))
        request("/api/mobile/device/server", JSONObject()
            .put("device", device)
            .put("node", node)
            .put("operation", operation))
    }

    fun disableAutopay(subscription: String) {
        require(Regex("[a-fA-F0-9]{32}").matches(subscription))
        request("/api/mobile/autopay/disable", JSONObject().put("subscription", subscription))
    }

    fun checkout(
        subscription: String?, plan: String?,
        extras: Int, email: String, method: String, operation: String,
        autopay: Boolean = false,
    ) {
        // Checks run before any body is built. The method must be sbp or bank_card, autopay is
        // allowed only with bank_card, and plan must be null, bundle, mobile or phones.
        require(ClientRules.checkoutAllowed(plan, extras) && method in setOf("sbp", "bank_card"))
        require(!autopay || method == "bank_card") { "Для автопродления выберите банковскую карту" }
        require(plan == null || plan in setOf("bundle", "mobile", "phones"))
        // The terms tag is picked from the plan: phones gets its own tag, null or bundle share
        // one, and mobile gets the third. Plan, subscription and the autopay fields are added only
        // when they are present.
        val body = JSONObject()
            .put("operation", operation).put("extras", extras)
            .put("email", email).put("payment_method", method)
            .put("terms", if (plan == "phones") "phones-2026-10-06" else if (plan == null || plan == "bundle") "bundle-2026-10-02" else "mobile-2026-09-25")
        plan?.let { body.put("plan", it) }
        subscription?.let { body.put("subscription", it) }
        if (autopay) body.put("autopay", true).put("autopay_terms", "autopay-2026-10-12")
        request(
            "/api/mobile/checkout",
            body,
        )
    }

    fun chooseRoute(device: String, entry: String, expectedRevision: Int) {
        // expected_revision is sent so the server can compare it with its current route revision.
        request("/api/mobile/device/route", JSONObject()
            .put("device", device).put("entry", entry).put("expected_revision", expectedRevision))
    }

    fun config(deviceId: String): ByteArray {
        if (!Regex("[a-fA-F0-9]{32}").matches(deviceId)) throw IllegalArgumentException("Некорректное устройство")
        // Returns the raw config bytes without parsing them, with a 32 KiB cap instead of the
        // default 64 KiB.
        return request("/api/mobile/config/$deviceId", limit = 32 * 1024)
    }

    fun revokeDevice(deviceId: String) {
        if (!Regex("[a-f0-9]{32}").matches(deviceId)) throw IllegalArgumentException("Некорректное устройство")
        request("/api/mobile/revoke", JSONObject().put("device", deviceId))
    }

    fun renameDevice(deviceId: String, label: String, expectedLabel: String, operation: String) {
        if (!Regex("[a-f0-9]{32}").matches(deviceId)) throw IllegalArgumentException("Некорректное устройство")
        // The operation must be 16 to 64 characters of letters, digits, underscore or dash. The
        // label is normalized, while expectedLabel is sent exactly as given.
        require(Regex("[A-Za-z0-9_-]{16,64}").matches(operation))
        request("/api/mobile/device/label", JSONObject()
            .put("device", deviceId)
            .put("label", DeviceNameRules.normalize(label))
            .put("expected_label", expectedLabel)
            .put("operation", operation))
    }

    fun logout() {
        // The session is captured before the call so that finally clears only this cookie, even
        // when the request throws or a new login has replaced it in the meantime.
        val observed = session
        try {
            request("/api/logout", JSONObject())
        } finally {
            invalidate(observed)
        }
    }

    private fun invalidate(observed: String?) {
        synchronized(this) {
            // This is a compare-and-clear under the lock: if the session is already null or
            // different, a newer login is left intact.
            if (observed == null || session != observed) return
            session = null
            vault.clearIfMatches(observed)
        }
    }

    // Sets a connection factory for the current thread only while action runs. Restoring the
    // previous value lets nested calls work, and the thread-local is removed when there was none.
    fun <T> withConnection(connection: (URL) -> HttpURLConnection, action: () -> T): T {
        val previous = scopedConnection.get()
        scopedConnection.set(connection)
        return try {
            action()
        } finally {
            if (previous == null) scopedConnection.remove() else scopedConnection.set(previous)
        }
    }

    private fun request(path: String, body: JSONObject? = null, limit: Int = 64 * 1024): ByteArray {
        // The path must start with exactly one slash, because it is appended directly to origin.
        require(path.startsWith("/") && !path.startsWith("//"))
        val open = scopedConnection.get() ?: openConnection
        val connection = open(URL(origin + path))
        try {
            // Redirects are not followed, so a 3xx response falls into the non-2xx error branch
            // below.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("Accept", "application/json, text/plain")
            connection.setRequestProperty("Cache-Control", "no-store")
            // The same snapshot is used for the Cookie header and for invalidate, so a 401 clears
            // only the cookie that was actually sent.
            val observed = session
            if (observed != null) connection.setRequestProperty("Cookie", observed)
            // A body makes the request a POST; without one the connection keeps its default
            // method.
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setRequestProperty("Origin", origin)
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            if (code !in 200..299) {
                // On login or register, a 401 means wrong credentials rather than an expired
                // session, so the stored session is kept.
                if (code == 401 && path !in setOf("/api/password/login", "/api/register")) {
                    invalidate(observed)
                }
                // The server message is read only for 4xx codes other than 401, from a single read
                // of at most 4096 bytes. Any read or JSON failure yields an empty string, and only
                // messages of 1 to 180 characters are kept; a 200-character message becomes null
                // and the generic text is used.
                val server = if (code in 400..499 && code != 401) {
                    runCatching {
                        val bytes = ByteArray(4_096)
                        val read = connection.errorStream?.use { it.read(bytes) } ?: 0
                        if (read > 0) JSONObject(bytes.decodeToString(0, read)).optString("message") else ""
                    }.getOrDefault("").takeIf { it.length in 1..180 }
                } else null
                // Order matters: the path-specific 403 cases come before the general 403. A 5xx
                // never has a server message, so it ends with the code in the text.
                val message = when {
                    code == 401 -> "Войдите в кабинет или проверьте данные входа."
                    code == 403 && path == "/api/mobile/family/invitation" ->
                        server ?: "Приглашение недоступно. Попросите новое."
                    code == 403 && path == "/api/password/login" ->
                        "Неверный логин или пароль, либо вход отключён хозяином."
                    code == 403 -> "Доступ запрещён. Проверьте подписку или обратитесь к хозяину аккаунта."
                    code == 404 -> "Конфигурация ещё готовится. Обновите кабинет позже."
                    server != null -> server
                    else -> "Сервер временно недоступен (код $code)."
                }
                error(message)
            }
            // Новую сессию принимаем только от входа и регистрации.
            val issued = if (path in setOf("/api/password/login", "/api/register")) {
                // The header name is matched case-insensitively and the first __Host-ixnorio
                // value is used, cut at ';' so attributes are dropped. Without a 43-character token
                // no session is issued, and the caller's own check tells the user what to do.
                connection.headerFields.entries.firstOrNull {
                    it.key.equals("Set-Cookie", ignoreCase = true)
                }?.value?.firstOrNull {
                    it.startsWith("__Host-ixnorio=")
                }?.substringBefore(';')?.takeIf {
                    Regex("__Host-ixnorio=[A-Za-z0-9_-]{43}").matches(it)
                }
            } else null
            val output = ByteArrayOutputStream()
            connection.inputStream.use { stream ->
                val buffer = ByteArray(4_096)
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    // Fails once the total would pass limit; with the 64 KiB default, a body of
                    // 65537 bytes throws on the chunk that crosses the cap.
                    if (output.size() + read > limit) error("Ответ сервера слишком большой")
                    output.write(buffer, 0, read)
                }
            }
            val received = output.toByteArray()
            // The session is adopted only after the whole body has been read. The store is written
            // before memory, so memory never holds a cookie the store refused; on failure both are
            // cleared and the call throws.
            issued?.let {
                synchronized(this) {
                    try {
                        vault.save(it)
                        session = it
                    } catch (_: Exception) {
                        session = null
                        runCatching { vault.clearIfMatches(it) }
                        error("Не удалось сохранить вход на телефоне. Проверьте свободное место и повторите.")
                    }
                }
            }
            return received
        } finally {
            // Runs on every path, including validation errors and thrown error messages.
            connection.disconnect()
        }
    }
}
