/*
 * Holds the stateless rules for a VPN connection: server address normalization, which app packages
 * the tunnel includes per mode, full-route coverage and handshake freshness. Failed checks throw
 * IllegalArgumentException with a user-facing message.
 */
package app.valtezo.vpn

import java.net.URI

object ConnectionPolicy {
    const val YOUTUBE_PACKAGE = "com.google.android.youtube"

    fun normalizeServer(value: String): String {
        val uri = try {
            URI(value.trim())
        } catch (_: Exception) {
            throw IllegalArgumentException("Укажите корректный HTTPS-адрес сервера")
        }

        // A null scheme compares unequal, so addresses without a scheme are rejected here.
        require(uri.scheme.equals("https", true) &&
            !uri.host.isNullOrBlank()) { "Сервер должен использовать HTTPS" }
        require(uri.userInfo == null &&
            uri.query == null &&
            uri.fragment == null) { "В адресе не должно быть пароля, параметров или фрагмента" }
        require(uri.path.isNullOrEmpty() || uri.path == "/") { "Укажите адрес сервера без пути" }
        require(uri.port == -1 || uri.port in 1..65535) { "Некорректный порт" }

        return ("https://${uri.rawAuthority}").trimEnd('/')
    }

    fun includedApplications(mode: VpnMode, youtubeInstalled: Boolean): List<String> = when (mode) {
        // Returns an empty list for ALL, adding no package.
        VpnMode.ALL -> emptyList()
        VpnMode.YOUTUBE -> {
            require(youtubeInstalled) {
                "Приложение YouTube не установлено. Установите его или выберите «Весь интернет»."
            }
            listOf(YOUTUBE_PACKAGE)
        }
    }

    fun xrayIncludedApplications(mode: VpnMode, youtubeInstalled: Boolean, ownPackage: String): List<String> {
        // Rejects any package other than this exact name.
        require(ownPackage == "app.valtezo.vpn") { "Некорректный пакет приложения VPN" }
        return includedApplications(mode, youtubeInstalled) +
            when (mode) {
                // In YOUTUBE mode the result is the YouTube package followed by the own package.
                VpnMode.YOUTUBE -> listOf(ownPackage)
                VpnMode.ALL -> emptyList()
            }
    }

    fun validateRoutes(routes: List<String>) {
        // Both default routes are required, while extra routes are allowed.
        require(routes.contains("0.0.0.0/0") && routes.contains("::/0")) {
            "Сервер не выдал полный маршрут IPv4 и IPv6"
        }
    }

    /**
     * Zero means no handshake yet, and a clock behind the handshake gives false; with last 1_000,
     * now 180_999 is recent but 181_000 is not.
     */
    fun handshakeRecent(lastHandshakeMillis: Long, nowMillis: Long): Boolean =
        lastHandshakeMillis > 0L && nowMillis >= lastHandshakeMillis &&
            nowMillis - lastHandshakeMillis < 180_000L
}
