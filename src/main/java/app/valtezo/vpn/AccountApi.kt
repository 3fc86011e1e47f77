/*
 * Builds account API paths under one fixed origin and sends requests with the optional session
 * token and a 25-second deadline. It also reads an account summary to decide whether the stored
 * profile's phone still belongs to the signed-in owner. That needs a matching user, a subscription
 * and a usable Android device entry.
 */
package app.valtezo.vpn

import org.json.JSONObject

/**
 * Запросы Android-аккаунта к API Valtezo.
 *
 * Класс не хранит сессию: вызывающая сторона передаёт её в каждый запрос.
 */
internal object AccountApi {
    const val ORIGIN = "https://account.example"

    /**
     * The path must be at most 512 characters and match the pattern, or this throws. For example,
     * "devices/a_1?page=2" becomes "/api/v1/account/devices/a_1?page=2", while "Devices" or
     * "x?page=two" is rejected.
     */
    internal fun requestPath(path: String) =
        if (path.length > 512 || !Regex("[a-z][a-z0-9-]*(?:/[A-Za-z0-9_-]+)*(?:\\?[a-z]+=[0-9]+(?:&[a-z]+=[0-9]+)*)?").matches(path)) throw IllegalArgumentException("Некорректный адрес запроса аккаунта") else "/api/v1/account/$path"

    fun request(path: String, method: String = "GET", body: JSONObject? = null, session: AccountSession? = null): JSONObject =
        ValtezoApi.request(ORIGIN, requestPath(path), method, body, session?.token, deadlineMillis = 25_000L)

    fun ownsDevice(summary: JSONObject, profile: Profile): Boolean {
        val ownerId = profile.ownerUserId ?: return false
        return summary.optJSONObject("user")?.optString("id") == ownerId &&
            summary.optJSONObject("subscription") != null && summary.optJSONArray("devices")?.let { json ->
            (0 until json.length()).any { index ->
                val device = json.optJSONObject(index)
                // A device entry without "revoked" is passed as revoked, because the default is
                // true.
                device != null && device.optString("kind") == "device" && device.optString("platform") == "android" &&
                    AccountPolicy.canReuseDevice(profile.deviceId, profile.server, device.optString("id"), device.optBoolean("revoked", true), "https://vpn.203.0.113.10.sslip.io")
            }
        } == true
    }
}
