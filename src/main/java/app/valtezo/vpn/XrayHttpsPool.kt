/*
 * Holds the list of fallback endpoints and the constant relay table they are checked against.
 * parse bounds the array, parses and validates each endpoint, then validates the pool; json writes
 * the form parse accepts.
 */
package app.valtezo.vpn

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

data class XrayHttpsPool(val version: Int, val endpoints: List<XrayHttpsEndpoint>) {
  /**
   * Node ids must be unique and all endpoints must share one client id ignoring case, so
   * mixed-case copies of one UUID count as one.
   */
  fun validate(): XrayHttpsPool {
    require(version == 1 && endpoints.size in 1..15 &&
      endpoints.map { it.nodeId }.distinct().size == endpoints.size &&
      endpoints.map { it.id.lowercase(Locale.ROOT) }.distinct().size == 1) {
      "Некорректный список резервных входов VPN"
    }
    endpoints.forEach { it.validate() }
    return this
  }

  fun json(): JSONObject = JSONObject().put("version", version)
    .put("endpoints", JSONArray(endpoints.map { it.json() }))

  companion object {
    // Known relay ingresses by node id. The client id is supplied separately
    // and is not part of these entries.
    internal val NODES = linkedMapOf(
      "mass-master" to HttpsIngress(
        "203.0.113.10", "valtezo-clash.203.0.113.10.sslip.io", "/valtezo-clash-ws-node2-v1",
        "203.0.113.11"
      ),
      "mass-server-2" to HttpsIngress(
        "203.0.113.12", "ingress-two.example", "/valtezo-clash-ws-node3-v1",
        "203.0.113.13"
      ),
      "mass-server-4" to HttpsIngress(
        "203.0.113.14", "valtezo-clash.203.0.113.14.sslip.io", "/valtezo-clash-ws-v1",
        "203.0.113.14"
      ),
      "mass-de" to HttpsIngress(
        "203.0.113.10", "valtezo-clash.203.0.113.10.sslip.io", "/valtezo-clash-ws-v1",
        "203.0.113.10"
      )
    )

    fun parse(value: JSONObject): XrayHttpsPool {
      // Checked as Int first so a string or fractional version is refused rather than coerced.
      require(value.get("version") is Int) {
        "Некорректная версия резервного VPN"
      }
      val array = value.getJSONArray("endpoints")
      // Bounded before any item is parsed, so an oversized array fails early.
      require(array.length() in 1..15) {
        "Некорректный список резервных входов VPN"
      }
      return XrayHttpsPool(
        value.getInt("version"),
        (0 until array.length()).map { XrayHttpsEndpoint.parse(array.getJSONObject(it)) }
      ).validate()
    }
  }
}
