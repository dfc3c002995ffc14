/*
 * Stand-in for the service behind https://vpn-service.example (and the two probe addresses,
 * www.gstatic.com and captive.apple.com): a small HTTPS server on this machine with in-memory
 * state, answering the paths that IxnoRioApi and VpnTrafficProbe call with the fields that the app
 * reads. Sign-in is plain; billing answers unpaid, and a paid order takes effect when it is read
 * after something has marked it paid. A hosts file and a self-signed certificate made by the build
 * point the names at 127.0.0.1:443. Names in `outage` (a host or a path prefix) answer 503.
 */
package ru.ixnorio.app.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object StandInService {
    class Refusal(val code: Int, message: String) : Exception(message)

    class Member(val slot: Int, val phone: String, val password: String)
    class Invitation(val id: String, val phone: String, val token: String) { var used = false }

    class Account(val phone: String, val password: String, var fullName: String) {
        val number = "PL" + (1..10).map { random.nextInt(10) }.joinToString("")
        var address = ""
        var email = ""
        val subscriptions = CopyOnWriteArrayList<JSONObject>()
        val devices = CopyOnWriteArrayList<JSONObject>()
        var familyEnabled = false
        val members = CopyOnWriteArrayList<Member>()
        val invitations = CopyOnWriteArrayList<Invitation>()
        var router: String? = null
    }

    class Order(val id: String, val account: Account, val plan: String, val subscription: String?, val extras: Int, val autopay: Boolean) {
        @Volatile var paid = false
        var applied = false
        val paymentUrl = "https://yookassa.ru/checkout/payments/$id"
    }

    private val random = SecureRandom()
    val accounts = CopyOnWriteArrayList<Account>()
    val sessions = ConcurrentHashMap<String, Pair<Account, Int?>>()
    val orders = ConcurrentHashMap<String, Order>()
    val reports = CopyOnWriteArrayList<JSONObject>()
    val outage: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val countries = listOf(
        Triple("netherlands-4vps-81-90-29-145", "Нидерланды", true),
        Triple("germany-4vps-80-253-251-226", "Германия", true),
        Triple("albania-45-89-60-143", "Албания", false),
    )
    private var server: HttpsServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val password = System.getProperty("standin.password").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream(System.getProperty("standin.keystore")).use { load(it, password) } }
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers, null, null)
        server = try {
            HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 64)
        } catch (error: BindException) {
            throw IllegalStateException("Port 443 on 127.0.0.1 is taken", error)
        }.apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            executor = Executors.newCachedThreadPool()
            createContext("/") { exchange -> exchange.use { handle(it) } }
            start()
        }
    }

    fun account(phone: String) = accounts.first { it.phone == phone }

    private fun now() = System.currentTimeMillis() / 1000

    private fun hex(bytes: Int = 16) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun sha256(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun token() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    private fun fail(code: Int, message: String): Nothing = throw Refusal(code, message)

    private fun handle(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = exchange.requestURI.path
        var cookie: String? = null
        val (code, body) = try {
            if (host in outage || outage.any { it.startsWith("/") && path.startsWith(it) }) fail(503, "")
            when (host) {
                "www.gstatic.com" -> if (path == "/generate_204") 204 to "" else 404 to ""
                "captive.apple.com" -> 200 to "<HTML><HEAD><TITLE>Success</TITLE></HEAD><BODY>Success</BODY></HTML>"
                else -> {
                    val input = exchange.requestBody.readBytes().decodeToString()
                    val request = if (input.isBlank()) JSONObject() else JSONObject(input)
                    val session = exchange.requestHeaders.getFirst("Cookie")?.substringAfter("__Host-ixnorio=")
                    when (path) {
                        "/api/register" -> { cookie = register(request); 200 to "{}" }
                        "/api/password/login" -> { cookie = login(request); 200 to "{}" }
                        else -> {
                            val (account, slot) = session?.let { sessions[it] } ?: fail(401, "")
                            if (path == "/api/logout") { sessions.remove(session); 200 to "{}" }
                            else 200 to service(account, slot, path, request).toString()
                        }
                    }
                }
            }
        } catch (refusal: Refusal) {
            refusal.code to JSONObject().put("message", refusal.message).toString()
        }
        cookie?.let { exchange.responseHeaders.add("Set-Cookie", "__Host-ixnorio=$it; Path=/; Secure; HttpOnly") }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", if (body.startsWith("{")) "application/json" else "text/plain")
        exchange.sendResponseHeaders(code, if (code == 204 || bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty() && code != 204) exchange.responseBody.write(bytes)
    }

    private fun session(account: Account, slot: Int? = null) = token().also { sessions[it] = account to slot }

    private fun register(request: JSONObject): String {
        val phone = request.optString("phone")
        if (!phone.matches(Regex("\\+[0-9]{10,15}"))) fail(422, "Укажите телефон в формате +7…")
        if (request.optString("password").length < 8) fail(422, "Пароль должен быть не короче 8 символов")
        if (accounts.any { it.phone == phone }) fail(409, "Этот телефон уже зарегистрирован")
        val account = Account(phone, request.optString("password"), request.optString("full_name"))
        accounts += account
        return session(account)
    }

    private fun login(request: JSONObject): String {
        val phone = request.optString("phone")
        if (request.has("member")) {
            val owner = accounts.firstOrNull { owner -> owner.members.any { it.phone == phone && it.slot == request.optInt("member") } } ?: fail(401, "")
            val member = owner.members.first { it.phone == phone && it.slot == request.optInt("member") }
            if (member.password != request.optString("password")) fail(401, "")
            if (!owner.familyEnabled) fail(403, "")
            return session(owner, member.slot)
        }
        val account = accounts.firstOrNull { it.phone == phone && it.password == request.optString("password") } ?: fail(401, "")
        return session(account)
    }

    private fun settle(account: Account) {
        for (order in orders.values.filter { it.account == account && it.paid && !it.applied }) {
            order.applied = true
            val subscription = account.subscriptions.first { it.optString("id") == order.subscription }
            val until = maxOf(now(), subscription.optLong("paid_until")) + 30 * 86_400
            subscription.put("active", true).put("paid_until", until).put("access_until", until)
            if (order.autopay) subscription.put("autopay", JSONObject().put("state", "active"))
        }
    }

    private fun subscription(account: Account, id: String) =
        account.subscriptions.firstOrNull { it.optString("id") == id } ?: fail(404, "")

    private fun phones(subscription: JSONObject) = when (subscription.optString("plan")) {
        "bundle" -> 2 + subscription.optInt("extras")
        "phones" -> 3 + subscription.optInt("extras")
        "home_v2" -> subscription.optInt("limit") - 1
        else -> subscription.optInt("limit")
    }

    private fun requireAvailable(node: String) {
        if (countries.none { it.first == node && it.third }) fail(422, "Сервер недоступен")
    }

    private fun device(account: Account, id: String) = account.devices.firstOrNull { it.optString("id") == id } ?: fail(404, "")

    private fun order(account: Account, operation: String, plan: String, subscription: String?, extras: Int, autopay: Boolean): JSONObject {
        val order = orders.getOrPut(operation) {
            val target = subscription ?: hex().also {
                account.subscriptions += JSONObject().put("id", it).put("plan", plan).put("active", false)
                    .put("limit", if (plan == "home_v2") 2 else 1 + extras).put("extras", extras).put("family_reserved", 0)
                    .put("autopay", JSONObject().put("state", "none"))
            }
            Order(operation, account, plan, target, extras, autopay)
        }
        if (order.account != account) fail(409, "Операция уже использована")
        return JSONObject().put("order_id", order.id).put("payment_url", order.paymentUrl)
    }

    private fun service(account: Account, slot: Int?, path: String, request: JSONObject): Any {
        settle(account)
        return when {
            path == "/api/mobile/me" -> JSONObject()
                .put("subscriptions", JSONArray(account.subscriptions))
                .put("devices", JSONArray(account.devices))
                .put("countries", JSONArray(countries.map { (id, label, available) -> JSONObject().put("id", id).put("label", label).put("available", available) }))
                .put("autopay_available", true)
            path == "/api/me" -> JSONObject().put("account_number", account.number).put("profile", JSONObject()
                .put("full_name", account.fullName).put("phone", account.phone).put("address", account.address).put("email", account.email))
            path == "/api/profile" -> {
                account.fullName = request.optString("full_name"); account.address = request.optString("address"); account.email = request.optString("email")
                JSONObject()
            }
            path == "/api/mobile/checkout" -> {
                val existing = request.optString("subscription").takeIf { it.isNotEmpty() }?.also { subscription(account, it) }
                if (request.optBoolean("autopay") && request.optString("payment_method") != "bank_card") fail(422, "Автопродление только с картой")
                order(account, request.optString("operation"), request.optString("plan", "bundle"), existing, request.optInt("extras"), request.optBoolean("autopay"))
            }
            path == "/api/checkout" -> order(account, request.optString("operation_id"), "home_v2", subscription(account, request.optString("subscription_id")).optString("id"), 0, false)
            path.startsWith("/api/payment/") -> {
                val order = orders[path.removePrefix("/api/payment/")]?.takeIf { it.account == account } ?: fail(404, "")
                JSONObject().put("state", if (order.paid) "paid" else "unpaid").put("payment_url", order.paymentUrl)
            }
            path == "/api/mobile/autopay/disable" -> {
                subscription(account, request.optString("subscription")).put("autopay", JSONObject().put("state", "none")); JSONObject()
            }
            path == "/api/routers" -> {
                account.router = request.optString("model")
                val result = order(account, UUID.randomUUID().toString(), "home_v2", null, 0, false)
                account.subscriptions.last().put("router", true)
                result
            }
            path == "/api/mobile/router-status" -> {
                val router = account.subscriptions.firstOrNull { it.optBoolean("router") }
                if (router == null) JSONObject().put("status", "Роутера нет")
                else JSONObject().put("subscription", router.optString("id")).put("connected", false)
                    .put("status", "Роутер ${account.router}: " + if (router.optBoolean("active")) "оплачен, ждёт подключения" else "ожидает оплаты")
            }
            path == "/api/mobile/devices" -> {
                val subscription = subscription(account, request.optString("subscription"))
                if (!subscription.optBoolean("active")) fail(403, "")
                val used = account.devices.count { it.optString("subscription") == subscription.optString("id") && it.optInt("revoked") == 0 }
                if (used + subscription.optInt("family_reserved") >= phones(subscription)) fail(409, "Нет свободного места в тарифе")
                requireAvailable(request.optString("node"))
                account.devices += JSONObject().put("id", hex()).put("kind", "mobile").put("subscription", subscription.optString("id"))
                    .put("revoked", 0).put("desired", "enable").put("transfer_pending", false).put("node", request.optString("node"))
                    .put("label", request.optString("label")).put("endpoint_route", JSONObject().put("entry", "direct").put("revision", 1)
                        .put("options", JSONArray().put(JSONObject().put("id", "direct").put("label", "Напрямую"))
                            .put(JSONObject().put("id", "relay").put("label", "Через Москву"))))
                JSONObject()
            }
            path == "/api/mobile/device/server" -> {
                requireAvailable(request.optString("node"))
                device(account, request.optString("device")).put("node", request.optString("node")); JSONObject()
            }
            path == "/api/mobile/device/route" -> {
                val route = device(account, request.optString("device")).getJSONObject("endpoint_route")
                if (route.optInt("revision") != request.optInt("expected_revision")) fail(409, "Маршрут уже изменён. Обновите кабинет.")
                if ((0 until route.getJSONArray("options").length()).none { route.getJSONArray("options").getJSONObject(it).optString("id") == request.optString("entry") }) fail(422, "Нет такого входа")
                route.put("entry", request.optString("entry")).put("revision", route.optInt("revision") + 1); JSONObject()
            }
            path.startsWith("/api/mobile/config/") -> {
                val device = device(account, path.removePrefix("/api/mobile/config/"))
                val subscription = subscription(account, device.optString("subscription"))
                if (device.optInt("revoked") != 0 || !subscription.optBoolean("active")) fail(403, "")
                val node = device.optString("node")
                fun key(seed: String) = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(seed.toByteArray()))
                "[Interface]\nPrivateKey = ${key(device.optString("id"))}\n" +
                    "Address = 10.77.0.${account.devices.indexOf(device) + 2}/32\nDNS = 1.1.1.1\n\n[Peer]\n" +
                    "PublicKey = ${key(node)}\n" +
                    "Endpoint = $node.vpn-service.example:51820\nAllowedIPs = 0.0.0.0/0, ::/0\n"
            }
            path == "/api/mobile/revoke" -> { device(account, request.optString("device")).put("revoked", 1); JSONObject() }
            path == "/api/mobile/device/label" -> {
                val device = device(account, request.optString("device"))
                if (device.optString("label") != request.optString("expected_label")) fail(409, "Имя уже изменено на другом устройстве")
                device.put("label", request.optString("label")); JSONObject()
            }
            path == "/api/mobile/family" && !request.has("action") -> JSONObject().put("enabled", account.familyEnabled)
                .put("members", JSONArray(account.members.map { JSONObject().put("slot", it.slot).put("phone", it.phone) }))
                .put("invitations", JSONArray(account.invitations.filter { !it.used }.map { JSONObject().put("id", it.id).put("phone", it.phone) }))
            path == "/api/mobile/family" -> family(account, slot, request.optString("action"), request.optJSONObject("data") ?: JSONObject())
            path == "/api/mobile/family/invitation" -> invitation(request)
            path == "/api/mobile/assistant" -> JSONObject()
                .put("answer", "По вопросу «${request.optString("message")}»: проверьте, что VPN включён, и нажмите «Починить VPN».")
                .put("link", "https://examplenet.example/help")
            path == "/api/mobile/quality" -> {
                reports += request
                val help = request.optString("outcome") in setOf("UNVERIFIED", "ROLLED_BACK", "FAILED")
                JSONObject().put("accepted", true).apply { if (help) put("ticket", "Q-" + hex(6).uppercase()) }
            }
            path == "/api/mobile/reminders" -> JSONObject().put("scope", sha256(account.number)).put("checked_at", now())
                .put("items", JSONArray(account.subscriptions.filter {
                    it.optBoolean("active") && it.optLong("paid_until") in (now() + 1)..(now() + 3 * 86_400) &&
                        it.optJSONObject("autopay")?.optString("state") != "active"
                }.map {
                    val left = it.optLong("paid_until") - now()
                    val stage = if (left <= 5 * 3600) "5h" else if (left <= 86_400) "1d" else "3d"
                    JSONObject().put("id", sha256(it.optString("id") + stage)).put("expires_at", it.optLong("paid_until")).put("stage", stage)
                        .put("title", "Подписка скоро закончится").put("body", "Продлите тариф ${it.optString("plan")} в кабинете, чтобы VPN не отключился.")
                }))
            else -> fail(404, "")
        }
    }

    private fun family(account: Account, slot: Int?, action: String, data: JSONObject): JSONObject {
        if (slot != null) fail(403, "")
        when (action) {
            "create" -> account.familyEnabled = true
            "disable" -> account.familyEnabled = false
            "invite" -> {
                if (!account.familyEnabled) fail(409, "Сначала создайте семью")
                if (account.members.size + account.invitations.count { !it.used } >= 2) fail(409, "В семье нет свободных мест")
                val invitation = Invitation(hex(), data.optString("phone"), token())
                account.invitations += invitation
                return JSONObject().put("link", "https://invite-host.example/family/invite/#token=${invitation.token}")
            }
            "cancel_invite" -> account.invitations.removeIf { it.id == data.optString("id") }
        }
        return JSONObject()
    }

    private fun invitation(request: JSONObject): JSONObject {
        val owner = accounts.firstOrNull { owner -> owner.invitations.any { it.token == request.optString("token") && !it.used } }
            ?: fail(403, "Приглашение уже использовано или отменено")
        val invitation = owner.invitations.first { it.token == request.optString("token") }
        val slot = (2..3).first { free -> owner.members.none { it.slot == free } }
        if (request.optString("action") == "preview") {
            return JSONObject().put("description", "${owner.fullName} приглашает ${invitation.phone} в семью IxnoRio (место $slot)")
        }
        if (request.optString("password").length < 8) fail(422, "Пароль должен быть не короче 8 символов")
        invitation.used = true
        owner.invitations.remove(invitation)
        owner.members += Member(slot, invitation.phone, request.optString("password"))
        owner.subscriptions.firstOrNull { it.optBoolean("active") }?.let { it.put("family_reserved", it.optInt("family_reserved") + 1) }
        return JSONObject().put("phone", invitation.phone).put("slot", slot)
    }
}
