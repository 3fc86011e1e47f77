/*
 * Stand-in for the Valtezo servers and the two "what is my address" services: one HTTPS server on
 * 127.0.0.1:443, in memory, answering by Host header. account.example keeps accounts, sessions,
 * devices, orders and support tickets; vpn.example registers devices with an access code and
 * serves their profiles; control.example answers bootstrap and the published update; api.ipify.org
 * and ipv4.icanhazip.com answer the address traffic leaves from. Billing answers unpaid: an order
 * becomes paid only when test code sets its status.
 */
package valtezo.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import libXray.LibXray
import org.json.JSONArray
import org.json.JSONObject

object StubServer {
    class User(val email: String, var password: String) {
        val id = UUID.randomUUID().toString()
        var verified = false
        var code: String? = null
        val orders = mutableListOf<JSONObject>()
        val tickets = mutableListOf<JSONObject>()
    }

    class Device(val user: User?, val publicKey: String, val name: String, val expiresAt: Instant?) {
        val id = UUID.randomUUID().toString()
        val token = hex(24)
        val xrayId = UUID.randomUUID().toString()
        var revoked = false
        var bootstrapToken: String? = null
    }

    class Release(val apk: ByteArray, val version: String, val versionCode: Long, val certificateSha256: String)

    private class Failure(val status: Int, message: String) : Exception(message)

    val users = mutableMapOf<String, User>()
    val devices = mutableListOf<Device>()
    private val sessions = mutableMapOf<String, User>()
    private val accessCodes = mutableMapOf<String, User>()
    private var ticketNumber = 1000L
    private val serverKey = Base64.getEncoder().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))
    @Volatile var release: Release? = null

    /** The catalogue: every months and devices pair, priced per device-month with a longer-term discount. */
    private val plans = listOf(1, 3, 6, 12).flatMap { months ->
        listOf(1, 2, 3, 5).map { devices ->
            JSONObject().put("id", UUID.randomUUID().toString()).put("name", "Поток $months мес.").put("months", months)
                .put("devices", devices).put("priceRub", 199L * months * devices * (100 - 5 * (months / 3)) / 100).put("enabled", true)
        }
    }
    private val payments = JSONObject().put("enabled", true).put("provider", "freekassa").put(
        "methods",
        JSONArray().put(JSONObject().put("id", 44).put("minimumRub", 10).put("maximumRub", 100_000))
            .put(JSONObject().put("id", 36).put("minimumRub", 50)),
    )
    private var server: HttpsServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val keys = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("stub.keystore")).use { load(it, PASSWORD.toCharArray()) }
        }
        val context = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, PASSWORD.toCharArray()) }.keyManagers, null, null)
        }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 16).apply {
            httpsConfigurator = HttpsConfigurator(context)
            executor = Executors.newFixedThreadPool(4) { Thread(it, "stub-server").apply { isDaemon = true } }
            createContext("/") { exchange -> exchange.use(::handle) }
            start()
        }
    }

    private fun handle(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = exchange.requestURI.path
        val raw = exchange.requestBody.readBytes()
        val body = if (raw.isEmpty()) JSONObject() else JSONObject(String(raw, Charsets.UTF_8))
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        try {
            synchronized(this) {
                when {
                    // Both address services answer any path and query with plain text ending in a
                    // newline. They give the vless server of the running Xray config, or else the
                    // caller's loopback address. The real api.ipify.org gives the caller's public
                    // address with no trailing newline, and JSON when asked with format=json.
                    host == "api.ipify.org" || host == "ipv4.icanhazip.com" ->
                        send(exchange, 200, (LibXray.exitAddress() ?: exchange.remoteAddress.address.hostAddress) + "\n", "text/plain")
                    path == "/api/v1/status" -> send(exchange, 200, JSONObject().put("status", "ok").put("service", "valtezo"))
                    host == "account.example" && path.startsWith("/api/v1/account/") ->
                        send(exchange, 200, account(exchange.requestMethod, path.removePrefix("/api/v1/account/"), exchange.requestURI.query, body, bearer))
                    host == "vpn.example" -> send(exchange, 200, device(exchange.requestMethod, path, body, bearer))
                    host == "control.example" -> control(exchange, path, body)
                    else -> throw Failure(404, "Не найдено")
                }
            }
        } catch (failure: Failure) {
            send(exchange, failure.status, JSONObject().put("error", failure.message))
        }
    }

    private fun send(exchange: HttpExchange, status: Int, answer: Any, type: String = "application/json") {
        val bytes = if (answer is ByteArray) answer else answer.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun account(method: String, path: String, query: String?, body: JSONObject, bearer: String?): JSONObject {
        when ("$method $path") {
            "POST register" -> {
                val email = body.getString("email").trim().lowercase()
                if (users[email]?.verified == true) throw Failure(409, "Аккаунт с этой почтой уже есть. Войдите.")
                users[email] = User(email, body.getString("password"))
                return mail(users.getValue(email))
            }
            "POST login" -> {
                val user = users[body.getString("email").trim().lowercase()]
                if (user == null || user.password != body.getString("password")) throw Failure(401, "Неверная почта или пароль")
                return if (user.verified) session(user) else mail(user)
            }
            "POST confirm" -> {
                val user = users[body.getString("email").trim().lowercase()]
                if (user == null || user.code == null || user.code != body.getString("code")) throw Failure(400, "Неверный код из письма")
                user.verified = true
                user.code = null
                return session(user)
            }
        }
        val user = sessions[bearer] ?: throw Failure(401, "Войдите в аккаунт заново")
        val segments = path.split('/')
        return when {
            method == "GET" && path == "me" -> summary(user)
            method == "POST" && path == "logout" -> JSONObject().also { sessions.remove(bearer) }
            method == "POST" && path == "access-code" -> JSONObject().put("accessCode", hex(16).also { accessCodes[it] = user })
            method == "GET" && path == "plans" -> JSONObject().put("plans", JSONArray(plans)).put("payments", payments)
            method == "DELETE" && segments.size == 2 && segments[0] == "devices" -> {
                val device = devices.firstOrNull { it.id == segments[1] && it.user == user && !it.revoked } ?: throw Failure(404, "Устройство не найдено")
                device.revoked = true
                JSONObject()
            }
            method == "POST" && path == "orders" -> {
                val plan = plans.firstOrNull { it.getString("id") == body.optString("planId") } ?: throw Failure(404, "Тариф не найден")
                if (plan.getInt("devices") < usedDevices(user)) throw Failure(409, "Лимит нельзя уменьшить ниже числа устройств")
                order(user, "renewal", plan.getInt("months"), plan.getInt("devices"), plan.getLong("priceRub"))
            }
            method == "POST" && path == "orders/devices" -> {
                val quote = upgrades(user).firstOrNull { it.getInt("devices") == body.optInt("devices") }
                if (quote == null || quote.getLong("priceRub") != body.optLong("expectedPriceRub") ||
                    quote.getString("expiresAt") != body.optString("expectedExpiresAt") ||
                    quote.getInt("fromDevices") != body.optInt("expectedFromDevices")
                ) throw Failure(409, "Стоимость изменилась. Обновите данные.")
                order(user, "devices", 0, quote.getInt("devices"), quote.getLong("priceRub"))
                    .put("upgradeFromDevices", quote.getInt("fromDevices")).put("upgradeExpiresAt", quote.getString("expiresAt"))
            }
            method == "POST" && segments.size == 3 && segments[0] == "orders" && segments[2] == "checkout" -> {
                val order = user.orders.firstOrNull { it.getString("id") == segments[1] } ?: throw Failure(404, "Заказ не найден")
                val paymentMethod = body.getInt("paymentMethod")
                if (order.getString("status") != "pending" || paymentMethod !in setOf(44, 36)) throw Failure(409, "Этот заказ нельзя оплатить")
                order.put("paymentMethod", paymentMethod).put("paymentStatus", "waiting")
                val form = MessageDigest.getInstance("SHA-256").digest(order.getString("id").toByteArray()).joinToString("") { "%02x".format(it) }
                JSONObject().put("url", "https://pay.freekassa.net/form/$MERCHANT/${form.take(32)}")
            }
            method == "POST" && path == "support/tickets" -> {
                user.tickets.firstOrNull { it.getString("requestId") == body.getString("requestId") }?.let { return it }
                val subject = body.getString("subject").trim()
                val message = body.getString("message").trim()
                if (subject.length !in 3..120 || message.length !in 10..2000) throw Failure(400, "Проверьте тему и текст обращения")
                JSONObject().put("id", UUID.randomUUID().toString()).put("number", ++ticketNumber).put("subject", subject)
                    .put("message", message).put("status", "open").put("createdAt", Instant.now().toString())
                    .put("requestId", body.getString("requestId")).also { user.tickets += it }
            }
            method == "GET" && path == "support/tickets" -> {
                val limit = query?.removePrefix("limit=")?.toIntOrNull() ?: 20
                JSONObject().put("tickets", JSONArray(user.tickets.takeLast(limit).reversed()))
            }
            else -> throw Failure(404, "Не найдено")
        }
    }

    private fun device(method: String, path: String, body: JSONObject, bearer: String?): JSONObject = when {
        method == "POST" && path == "/api/v1/devices" -> {
            val user = accessCodes.remove(body.optString("accessCode")) ?: throw Failure(403, "Код активации недействителен")
            val subscription = subscription(user)
            if (!subscription.getBoolean("active")) throw Failure(403, "Нужна действующая подписка")
            if (subscription.getInt("remainingDevices") == 0) throw Failure(409, "Все места заняты")
            profile(Device(user, publicKey(body), body.optString("name").take(80), null).also { devices += it })
        }
        path == "/api/v1/devices/current" -> {
            val device = devices.firstOrNull { it.token == bearer && !it.revoked } ?: throw Failure(401, "Устройство отключено")
            if (method == "DELETE") JSONObject().also { device.revoked = true } else profile(device).apply { remove("accessToken") }
        }
        else -> throw Failure(404, "Не найдено")
    }

    private fun control(exchange: HttpExchange, path: String, body: JSONObject) {
        val published = release
        when {
            exchange.requestMethod == "POST" && path == "/api/v1/devices/bootstrap" -> {
                val token = body.getString("bootstrapToken")
                val device = devices.firstOrNull { it.bootstrapToken == token }
                    ?: Device(null, publicKey(body), body.optString("name").take(80), Instant.now().plus(Duration.ofDays(7)))
                        .also { it.bootstrapToken = token; devices += it }
                send(exchange, 200, profile(device))
            }
            path == "/api/v1/updates/android" && published != null -> send(
                exchange, 200,
                JSONObject().put("version", published.version).put("versionCode", published.versionCode).put("minSdk", 26)
                    .put("url", "https://control.example/downloads/valtezo-android.apk")
                    .put("sha256", MessageDigest.getInstance("SHA-256").digest(published.apk).joinToString("") { "%02x".format(it) })
                    .put("size", published.apk.size).put("notes", "Исправления и улучшения")
                    .put("publishedAt", Instant.now().toString()).put("certificateSha256", published.certificateSha256),
            )
            path == "/downloads/valtezo-android.apk" && published != null ->
                send(exchange, 200, published.apk, "application/vnd.android.package-archive")
            else -> throw Failure(404, "Не найдено")
        }
    }

    private fun mail(user: User): JSONObject {
        user.code = (SecureRandom().nextInt(900_000) + 100_000).toString()
        return JSONObject().put("confirmationRequired", true)
    }

    private fun session(user: User): JSONObject {
        val token = hex(32)
        sessions[token] = user
        return JSONObject().put("accessToken", token).put("user", JSONObject().put("id", user.id).put("email", user.email))
    }

    private fun usedDevices(user: User) = devices.count { it.user == user && !it.revoked }

    /** The subscription follows the paid orders: renewals add months and set the limit, upgrades raise it. */
    fun subscription(user: User): JSONObject {
        var expires: Instant? = null
        var limit = 1
        user.orders.filter { it.getString("status") == "paid" }.forEach { order ->
            if (order.getString("kind") == "renewal") {
                val from = listOfNotNull(expires, Instant.parse(order.getString("createdAt"))).max()
                expires = from.plus(Duration.ofDays(30L * order.getInt("months")))
            }
            limit = order.getInt("devices")
        }
        val used = usedDevices(user)
        return JSONObject().put("active", expires?.isAfter(Instant.now()) == true).put("expiresAt", expires?.toString() ?: JSONObject.NULL)
            .put("maxDevices", limit).put("usedDevices", used).put("remainingDevices", (limit - used).coerceAtLeast(0))
    }

    /** Raising the limit until the subscription ends costs 99 ₽ per extra device and started month. */
    private fun upgrades(user: User): List<JSONObject> {
        val subscription = subscription(user)
        if (!subscription.getBoolean("active")) return emptyList()
        val expiresAt = subscription.getString("expiresAt")
        val months = (Duration.between(Instant.now(), Instant.parse(expiresAt)).toDays() + 29) / 30
        val current = subscription.getInt("maxDevices")
        return (current + 1..minOf(current + 4, 100)).map { devices ->
            JSONObject().put("devices", devices).put("priceRub", 99L * months * (devices - current))
                .put("fromDevices", current).put("expiresAt", expiresAt)
        }
    }

    private fun summary(user: User): JSONObject {
        val subscription = subscription(user)
        val current = subscription.getInt("maxDevices")
        return JSONObject()
            .put("user", JSONObject().put("id", user.id).put("email", user.email).put("verified", user.verified).put("blocked", false))
            .put("subscription", subscription)
            .put("devices", JSONArray(devices.filter { it.user == user }.map {
                JSONObject().put("id", it.id).put("kind", "device").put("platform", "android").put("name", it.name).put("revoked", it.revoked)
            }))
            .put("orders", JSONArray(user.orders))
            .put("purchasePolicy", JSONObject().put("minimumDevices", usedDevices(user).coerceAtLeast(1)).put("currentDevices", current)
                .put("renewalMonths", 1).put("renewalDevicesOnly", false).put("renewalDevices", current)
                .put("deviceUpgrades", JSONArray(upgrades(user))))
    }

    private fun order(user: User, kind: String, months: Int, devices: Int, price: Long) = JSONObject()
        .put("id", UUID.randomUUID().toString()).put("kind", kind).put("months", months).put("devices", devices).put("priceRub", price)
        .put("status", "pending").put("paymentStatus", "none").put("canPay", true).put("createdAt", Instant.now().toString())
        .also { user.orders += it }

    private fun publicKey(body: JSONObject): String {
        val key = body.optString("publicKey")
        if (runCatching { Base64.getDecoder().decode(key).size }.getOrNull() != 32) throw Failure(400, "Некорректный открытый ключ")
        return key
    }

    private fun profile(device: Device): JSONObject {
        val index = devices.indexOf(device) + 2
        val expiresAt = device.expiresAt?.toString() ?: subscription(device.user!!).get("expiresAt")
        return JSONObject().put("deviceId", device.id).put("accessToken", device.token).put("expiresAt", expiresAt).put("platform", "android")
            .put("tunnel", JSONObject().put("endpoint", "$GATEWAY:51820").put("serverPublicKey", serverKey)
                .put("addresses", JSONArray(listOf("10.8.${index / 250}.${index % 250}/32", "fd00::${index.toString(16)}/128")))
                .put("dns", JSONArray(listOf("1.1.1.1", "1.0.0.1"))).put("allowedIps", JSONArray(listOf("0.0.0.0/0", "::/0"))).put("mtu", 1280))
            .put("xray", JSONObject().put("protocol", "vless").put("transport", "ws").put("server", GATEWAY).put("port", 443)
                .put("serverName", "vpn-gateway.example").put("path", "/valtezo-xray-v1").put("id", device.xrayId)
                .put("dns", JSONArray(listOf("1.1.1.1", "1.0.0.1"))).put("mtu", 1280))
    }

    private fun hex(bytes: Int) = ByteArray(bytes).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }

    private const val PASSWORD = "stubserver"
    private const val MERCHANT = 58213
    /** The gateway address that the app's Xray settings require; nothing connects to it. */
    private const val GATEWAY = "203.0.113.10"
}
