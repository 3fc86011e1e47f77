/*
 * Holds the full-VPN connection settings, reads them from JSON, checks them against fixed expected
 * values and writes them back to JSON. parse builds the object and then calls validate, so a
 * parsed instance has passed every check or an IllegalArgumentException was thrown. When the
 * optional pool is present, its DNS and MTU take precedence over the top-level values. When either
 * pool is present, its endpoint addresses replace the single server as the expected addresses.
 */
package app.valtezo.vpn

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

data class XraySettings(
    val protocol: String,
    val transport: String,
    val server: String,
    val port: Int,
    val serverName: String,
    val path: String,
    val id: String,
    val dns: List<String>,
    val mtu: Int,
    val pool: XrayPool? = null,
    val httpsPool: XrayHttpsPool? = null
) {
    /**
     * Checks run in order and the first failing require throws with its message; returning this
     * lets parse chain the call.
     */
    fun validate(): XraySettings {
        require(
            protocol == "vless" && transport == "ws" && server == "203.0.113.10" &&
                port == 443 && serverName == "vpn-gateway.example" && path == "/valtezo-xray-v1"
        ) { "Обновите Поток: настройки полного VPN не поддерживаются" }
        require(
            id.matches(Regex("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}")) &&
                UUID.fromString(id) != UUID(0L, 0L)
        ) { "Некорректный ключ полного VPN" }
        require(
            dns.size in 1..2 && dns.distinct().size == dns.size &&
                dns.all { it == "1.1.1.1" || it == "1.0.0.1" } && mtu in 1280..1420
        ) { "Некорректные параметры полного VPN" }
        // Each pool validates its own contents before the cross-checks on ids below.
        pool?.validate()
        httpsPool?.validate()
        // With no pool, the safe call yields null, which is not true, so the check passes.
        require(pool?.endpoints?.any { it.id.equals(id, ignoreCase = true) } != true) { "Сервер не выдал отдельный ключ пула VPN" }
        require(httpsPool?.endpoints?.any { it.id.equals(id, ignoreCase = true) } != true) { "Сервер не выдал отдельный ключ резервного VPN" }
        if (pool != null && httpsPool != null) {
            // Every pool endpoint must share the key of the first HTTPS endpoint.
            require(pool.endpoints.all { endpoint -> endpoint.id.equals(httpsPool.endpoints.first().id, ignoreCase = true) }) { "Ключи серверов VPN не совпадают" }
        }
        return this
    }

    /**
     * Writes the same keys parse reads and omits the pool keys when they are null.
     */
    fun json(): JSONObject = JSONObject()
        .put("protocol", protocol).put("transport", transport).put("server", server).put("port", port)
        .put("serverName", serverName).put("path", path).put("id", id).put("dns", JSONArray(dns)).put("mtu", mtu).also { item ->
            pool?.let { item.put("pool", it.json()) }
            httpsPool?.let { item.put("httpsPool", it.json()) }
        }

    val pooled: Boolean get() = pool != null || httpsPool != null

    /**
     * Duplicate addresses across both pools collapse into one set entry.
     */
    fun expectedAddresses(): Set<String> = if (pooled) {
        (pool?.endpoints.orEmpty().map { it.expectedIpv4 } + httpsPool?.endpoints.orEmpty().map { it.expectedIpv4 }).toSet()
    } else setOf(server)

    val effectiveDns: List<String> get() = pool?.dns ?: dns
    val effectiveMtu: Int get() = pool?.mtu ?: mtu

    companion object {
        fun parse(value: JSONObject): XraySettings {
            return XraySettings(
                value.getString("protocol"), value.getString("transport"), value.getString("server"),
                value.getInt("port"), value.getString("serverName"), value.getString("path"), value.getString("id"),
                value.getJSONArray("dns").let { dnsValues ->
                    require(dnsValues.length() in 1..2) { "Некорректный DNS" }
                    List(dnsValues.length()) { index -> dnsValues.getString(index) }
                },
                value.getInt("mtu"),
                value.takeIf { it.has("pool") }?.getJSONObject("pool")?.let(XrayPool::parse),
                value.takeIf { it.has("httpsPool") }?.getJSONObject("httpsPool")?.let(XrayHttpsPool::parse)
            ).validate()
        }
    }
}
