/*
 * XrayPool holds up to five server endpoints plus the DNS and MTU values they share, and it
 * converts to and from JSON. parse checks JSON types and list lengths, reads each endpoint through
 * XrayPoolEndpoint.parse, and ends with validate. As a result, every parsed pool meets the fixed
 * version, endpoint, DNS and MTU rules. json writes back the same four keys that parse reads.
 */
package app.valtezo.vpn

import org.json.JSONArray
import org.json.JSONObject

data class XrayPool(
    val version: Int,
    val endpoints: List<XrayPoolEndpoint>,
    val dns: List<String>,
    val mtu: Int
) {
    fun validate(): XrayPool {
        // Node ids must be unique. For example, two endpoints with the same nodeId give a distinct
        // count of 1 against a size of 2, so validation fails.
        require(version == 1 && endpoints.size in 1..5 && endpoints.map { it.nodeId }.distinct().size == endpoints.size) { "Некорректный список серверов VPN" }
        endpoints.forEach { it.validate() }
        // List equality also fixes the order, so the same two servers listed the other way round
        // are rejected.
        require(dns == listOf("1.1.1.1", "1.0.0.1") && mtu == 1280) { "Некорректные параметры сети VPN" }
        return this
    }

    fun json(): JSONObject =
        JSONObject()
            .put("version", version)
            .put("endpoints", JSONArray(endpoints.map { it.json() }))
            .put("dns", JSONArray(dns))
            .put("mtu", mtu)

    companion object {
        val NODES = mapOf(
            "valtezo-primary" to "203.0.113.10",
            "mass-master" to "203.0.113.11",
            "mass-server-2" to "203.0.113.12",
            "mass-server-4" to "203.0.113.13",
            "mass-de" to "203.0.113.14"
        )

        fun parse(value: JSONObject): XrayPool {
            // The type check rejects values such as the string "1" or 1.0, which getInt would
            // otherwise coerce.
            require(
                value.get("version") is Int &&
                    value.get("mtu") is Int
            ) { "Некорректная версия пула VPN" }
            val items = value.getJSONArray("endpoints")
            require(items.length() in 1..5) { "Некорректный список серверов VPN" }
            val dns = value.getJSONArray("dns")
            // Only the count is checked here; validate then requires the exact addresses.
            require(dns.length() == 2) { "Некорректный DNS пула VPN" }
            return XrayPool(
                version = value.getInt("version"),
                endpoints = List(items.length()) { XrayPoolEndpoint.parse(items.getJSONObject(it)) },
                dns = List(dns.length()) { dns.getString(it) },
                mtu = value.getInt("mtu")
            ).validate()
        }
    }
}
