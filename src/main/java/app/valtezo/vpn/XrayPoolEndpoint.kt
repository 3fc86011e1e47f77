/*
 * Describes one pool VPN endpoint, checks it against a single fixed connection profile and
 * round-trips it through JSON. parse reads all twelve fields with getString/getInt and then calls
 * validate, so any endpoint it returns has passed every check, while json writes back the same
 * keys parse reads.
 */
package app.valtezo.vpn

import java.util.Base64

import org.json.JSONObject
import kotlin.text.Regex

data class XrayPoolEndpoint(
    val nodeId: String,
    val protocol: String,
    val transport: String,
    val security: String,
    val server: String,
    val port: Int,
    val serverName: String,
    val publicKey: String,
    val shortId: String,
    val flow: String,
    val id: String,
    val expectedIpv4: String,
) {
    /**
     * Each failed require throws IllegalArgumentException carrying its message; on success apply
     * returns this same instance, so calls can be chained.
     */
    fun validate(): XrayPoolEndpoint = apply {
        // The NODES lookup must give exactly server, so an unknown nodeId (null) or a node mapped
        // to another address fails; expectedIpv4 must equal server as well.
        val node = XrayPool.NODES[nodeId]
        require(
            node == server &&
                expectedIpv4 == server &&
                port == 24443 &&
                protocol == "vless" &&
                transport == "tcp" &&
                security == "reality" &&
                serverName == "www.apple.com" &&
                flow == "xtls-rprx-vision",
        ) { "Обновите Поток: сервер пула не поддерживается" }
        // Accepts only the 8-4-4-4-12 hex UUID layout whose version digit is 4 and variant digit
        // is 8, 9, a or b, in either case.
        require(id.matches(Regex("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-4[a-fA-F0-9]{3}-[89abAB][a-fA-F0-9]{3}-[a-fA-F0-9]{12}"))) {
            "Некорректный ключ пула VPN"
        }
        require(shortId.matches(Regex("[a-fA-F0-9]{16}")) &&
            publicKey.matches(Regex("[A-Za-z0-9_-]{43}"))) { "Некорректные параметры защиты VPN" }
        // 43 URL-safe characters decode to 32 bytes; re-encoding without padding must reproduce
        // the exact string, which rejects spellings whose unused trailing bits differ, and a key
        // of all zero bytes is refused.
        require(
            Base64.getUrlDecoder().decode(publicKey).let {
                it.size == 32 && it.any { byte -> byte.toInt() != 0 } &&
                    Base64.getUrlEncoder().withoutPadding().encodeToString(it) == publicKey
            },
        ) { "Некорректный открытый ключ VPN" }
    }

    /**
     * Uses the key names parse reads, so parse(e.json()) rebuilds an equal endpoint whenever e
     * itself validates.
     */
    fun json(): JSONObject = JSONObject()
        .put("nodeId", nodeId)
        .put("protocol", protocol)
        .put("transport", transport)
        .put("security", security)
        .put("server", server)
        .put("port", port)
        .put("serverName", serverName)
        .put("publicKey", publicKey)
        .put("shortId", shortId)
        .put("flow", flow)
        .put("id", id)
        .put("expectedIpv4", expectedIpv4)

    companion object {
        fun parse(value: JSONObject): XrayPoolEndpoint {
            // getInt would coerce a string or floating-point port, so the raw value must already
            // be an Int.
            require(value.get("port") is Int) { "Некорректный порт пула VPN" }
            return XrayPoolEndpoint(
                nodeId = value.getString("nodeId"),
                protocol = value.getString("protocol"),
                transport = value.getString("transport"),
                security = value.getString("security"),
                server = value.getString("server"),
                port = value.getInt("port"),
                serverName = value.getString("serverName"),
                publicKey = value.getString("publicKey"),
                shortId = value.getString("shortId"),
                flow = value.getString("flow"),
                id = value.getString("id"),
                expectedIpv4 = value.getString("expectedIpv4"),
            ).validate()
        }
    }
}
