/*
 * Client for the VPN control-plane JSON API. request resolves the origin, marks canonical
 * mutations, and hands ControlPlaneRoutes a status probe and the real call, both run through
 * requestOnce with a candidate origin and the remaining time. requestOnce performs one HTTPS
 * exchange bounded by a scheduled disconnect and maps failures to ControlHttpException,
 * AccountRequestException or DeviceRequestException. activate and bootstrap register a WireGuard
 * public key and build a Profile, while revoke and current use the profile's access token.
 */
package app.valtezo.vpn

import android.os.Build
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.io.ByteArrayOutputStream
import java.net.Proxy
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

object ValtezoApi {
    /** Однопоточный планировщик дедлайнов HTTP-запросов. */
    private val deadlines: ScheduledExecutorService by lazy {
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "valtezo-http-deadline").apply { isDaemon = true }
        }
    }

    internal fun request(
        server: String,
        path: String,
        method: String,
        body: JSONObject? = null,
        token: String? = null,
        fast: Boolean = false,
        deadlineMillis: Long = 0,
    ): JSONObject {
        val origin = ServerMigration.origin(server)
        val mutation = ControlPlaneRoutes.canonicalMutation(path, method)
        return try {
            ControlPlaneRoutes.execute(
                origin = origin,
                method = method,
                deadlineMillis = if (deadlineMillis > 0) {
                    deadlineMillis
                } else if (fast) 10_000 else 30_000,
                canonicalOnly = mutation,
                probe = { candidate, remaining ->
                    val status = requestOnce(candidate, "/api/v1/status", "GET", null, null, true, remaining)
                    require(status.optString("status") == "ok" && status.optString("service") == "valtezo") {
                        "Некорректный ответ резервного входа"
                    }
                },
            ) { candidate, remaining ->
                requestOnce(candidate, path, method, body, token, fast, remaining)
            }
        } catch (error: Exception) {
            // Only mutations are wrapped, with the original error kept as the cause; reads and
            // non-retryable failures are rethrown as they are.
            if (mutation && ControlPlaneRoutes.retryable(error)) {
                throw IllegalStateException(
                    "Основной сайт оплаты недоступен. Проверьте заказ в истории перед повторной попыткой.",
                    error,
                )
            }
            throw error
        }
    }

    private fun requestOnce(
        origin: String,
        path: String,
        method: String,
        body: JSONObject?,
        token: String?,
        fast: Boolean,
        deadlineMillis: Long,
    ): JSONObject {
        // Прямое соединение без системных прокси-настроек.
        val connection = URL(origin + path).openConnection(Proxy.NO_PROXY) as HttpsURLConnection
        val deadline = if (deadlineMillis > 0) {
            // Disconnecting from the scheduler thread caps the total time of the exchange, since
            // the connect and read timeouts each apply to one stage only.
            deadlines.schedule({ connection.disconnect() }, deadlineMillis, TimeUnit.MILLISECONDS)
        } else {
            null
        }
        try {
            connection.apply {
                requestMethod = method
                // A 3xx reply is not followed and ends in the non-2xx branch below.
                instanceFollowRedirects = false
                // Каждый этап и полный запрос ограничены одним локальным дедлайном.
                connectTimeout = minOf(deadlineMillis, if (fast) 5_000 else 15_000)
                    .toInt().coerceAtLeast(1)
                readTimeout = minOf(deadlineMillis, if (fast) 5_000 else 20_000)
                    .toInt().coerceAtLeast(1)
                setRequestProperty("Accept", "application/json")
                token?.let { setRequestProperty("Authorization", "Bearer $it") }
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    outputStream.use {
                        it.write(body.toString().toByteArray(Charsets.UTF_8))
                    }
                }
            }
            val code = connection.responseCode
            // Ошибки 502/503/504 передаются ControlPlaneRoutes отдельным исключением.
            if (code in setOf(502, 503, 504)) throw ControlHttpException(code)
            // errorStream may be null for an error without a body; that case becomes an empty
            // array and then an empty JSON object.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val raw = stream?.use { input ->
                val buffer = ByteArrayOutputStream()
                val chunk = ByteArray(4096)
                while (true) {
                    val count = input.read(chunk)
                    if (count < 0) break
                    buffer.write(chunk, 0, count)
                    // The size check runs after each chunk of up to 4096 bytes, so a body over
                    // 262144 bytes fails with IllegalArgumentException after reading at most one
                    // chunk past the limit.
                    require(buffer.size() <= 262_144) { "Ответ сервера слишком большой" }
                }
                buffer.toByteArray()
            } ?: ByteArray(0)
            val json = try {
                if (raw.isEmpty()) JSONObject() else JSONObject(String(raw, Charsets.UTF_8))
            } catch (error: Exception) {
                // Тело ответа, не являющееся JSON, не показывается.
                if (code in 200..299 || path.startsWith("/api/v1/account/")) {
                    throw IllegalStateException("Некорректный ответ сервера")
                }
                throw DeviceRequestException(
                    code,
                    "Сервер не завершил запрос (HTTP $code)",
                )
            }
            if (code !in 200..299) {
                // The server's error text is cut to 300 characters, and a missing or empty field
                // falls back to the message with the HTTP code.
                val message = json.optString("error").take(300).ifEmpty {
                    "Сервер не завершил запрос (HTTP $code)"
                }
                // Ошибки аккаунтных путей выделены в отдельное исключение.
                if (path.startsWith("/api/v1/account/")) throw AccountRequestException(code, message)
                throw DeviceRequestException(code, message)
            }
            return json
        } finally {
            // Runs on success and on every failure: it cancels the pending watchdog without
            // interrupting it and releases the connection.
            deadline?.cancel(false)
            connection.disconnect()
        }
    }

    fun activate(server: String, accessCode: String, key: KeyPair): Profile {
        val trimmed = ServerMigration.origin(server)
        // Surrounding spaces are dropped before both the length check and the request body.
        require(accessCode.trim().length in 8..256) { "Введите код активации" }
        val body = JSONObject()
            .put("accessCode", accessCode.trim())
            .put("publicKey", key.publicKey.toBase64())
            .put("platform", "android")
            .put("name", "${Build.MANUFACTURER} ${Build.MODEL}".take(80))
        val response = request(trimmed, "/api/v1/devices", "POST", body)
        return activatedProfile(trimmed, key.privateKey.toBase64(), response)
    }

    fun bootstrap(identity: BootstrapIdentity): Profile {
        // Bootstrap is refused unless the identity's server equals the normalized fixed origin.
        require(
            identity.server == ConnectionPolicy.normalizeServer(
                "https://control.example"
            )
        ) { "Свободный доступ доступен только на сервере Потока" }
        // The public key that is sent is derived from the stored private key, and that same base64
        // private key goes into the Profile.
        val key = KeyPair(Key.fromBase64(identity.privateKey))
        val body = JSONObject()
            .put("publicKey", key.publicKey.toBase64())
            .put("bootstrapToken", identity.token)
            .put("platform", "android")
            .put("name", "${Build.MANUFACTURER} ${Build.MODEL}".take(80))
        val response = request(
            identity.server,
            "/api/v1/devices/bootstrap",
            "POST",
            body,
        )
        return activatedProfile(identity.server, identity.privateKey, response)
    }

    private fun activatedProfile(
        server: String,
        privateKey: String,
        response: JSONObject,
    ): Profile {
        // getString throws if a field is missing; the token must be 16 to 512 characters and the
        // device id 1 to 128 before a Profile is built.
        require(response.getString("accessToken").length in 16..512) {
            "Некорректный ответ сервера"
        }
        require(response.getString("deviceId").length in 1..128) {
            "Некорректный ответ сервера"
        }
        return Profile(server, privateKey, response).also {
            // Each new profile has config(VpnMode.ALL, false) called on it before it is returned.
            it.config(VpnMode.ALL, false)
        }
    }

    fun revoke(profile: Profile) {
        request(
            profile.server,
            "/api/v1/devices/current",
            "DELETE",
            token = profile.accessToken,
        )
    }

    fun current(profile: Profile, fast: Boolean = false): Profile {
        val status = request(
            profile.server,
            "/api/v1/devices/current",
            "GET",
            token = profile.accessToken,
            fast = fast,
            deadlineMillis = if (fast) 10_000 else 30_000,
        )
        return profile.refreshed(status)
    }
}
