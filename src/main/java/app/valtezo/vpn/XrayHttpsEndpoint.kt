/*
 * Describes one fallback VLESS-over-WebSocket-TLS entry and checks it before use. parse reads the
 * fields from JSON and always ends in validate. validate matches the address, host and path
 * against a constant relay entry or, for an unlisted node, against a host derived from a signed
 * IPv4 server, then checks the fixed protocol settings and the client id. json writes the same
 * keys back, so its output can be parsed again.
 */
package app.valtezo.vpn

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.json.JSONObject

data class XrayHttpsEndpoint(
  /** Relay key looked up in XrayHttpsPool.NODES. */
  val nodeId: String,
  val protocol: String,
  val transport: String,
  val security: String,
  val server: String,
  val port: Int,
  val serverName: String,
  val path: String,
  val id: String,
  val expectedIpv4: String,
  val flow: String,
  /**
   * Proof that this exact IPv4 endpoint is Valtezo-managed.
   * It is an RSA signature over:
   *   "valtezo-managed-https-v1:<server>"
   */
  val proof: String = ""
) {
  /**
   * Returns this same instance when every rule holds, so callers can chain it; otherwise require
   * throws IllegalArgumentException with the user-facing message.
   */
  fun validate(): XrayHttpsEndpoint {
    val parts = server.split('.')
    // Accepts only dotted decimal with canonical parts: "256" fails the range, and "07" fails
    // because its parsed value prints as "7".
    val isV4 = parts.size == 4 && parts.all {
      val value = it.toIntOrNull()
      value != null && value in 0..255 && value.toString() == it
    }
    // A constant entry wins and its proof is never checked. For an unlisted node the tests run
    // cheapest first, so the key is decoded and the signature verified only when the server
    // a.b.c.d has the id edge-a-b-c-d.
    val known = XrayHttpsPool.NODES[nodeId]
    // A node without a constant entry is accepted only when its id is derived
    // from the IPv4 server and the proof signature verifies. Its host must then be
    // the fixed sslip.io host of that IPv4 and its expected IPv4 the server itself.
    val dynamicKnown = if (known == null &&
      isV4 &&
      nodeId == "edge-${server.replace('.', '-')}" &&
      verifyManagedEndpoint(server, proof)
    ) HttpsIngress(server, "valtezo-clash.$server.sslip.io", "/valtezo-clash-ws-v1", server) else null
    val ingress = known ?: dynamicKnown
    // The endpoint's own server, host, path and expected IPv4 must equal the chosen ingress, and
    // only port 443, vless, ws, tls and an empty flow pass.
    val constants = HttpsIngress(server, serverName, path, expectedIpv4)
    require(ingress != null && constants == ingress && port == 443 &&
      protocol == "vless" && transport == "ws" && security == "tls" && flow.isEmpty()) {
      "Обновите Поток: резервный вход VPN не поддерживается"
    }
    // The client id must be a hex UUID of version 4 whose variant digit is 8, 9, a or b, in either
    // case.
    require(id.matches(Regex("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-4[a-fA-F0-9]{3}-[89abAB][a-fA-F0-9]{3}-[a-fA-F0-9]{12}"))) {
      "Некорректный ключ резервного VPN"
    }
    return this
  }

  /**
   * Writes every field, including an empty proof, under the keys parse reads.
   */
  fun json(): JSONObject = JSONObject().put("nodeId", nodeId)
    .put("protocol", protocol).put("transport", transport).put("security", security)
    .put("server", server).put("port", port).put("serverName", serverName).put("path", path)
    .put("id", id).put("expectedIpv4", expectedIpv4).put("flow", flow).put("proof", proof)

  companion object {
    // Built on first use, which only verifyManagedEndpoint triggers.
    private val MANAGED_ENDPOINT_AUTHORITY: PublicKey by lazy {
      KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnT8W4VT7ovf9Ud9n1O" +
          "zC3WzAi2dTxnylLlDs1gUf2oggHAG3GmtQWNzfMxps0laKvY2l7oPySCiGphs4" +
          "BA0CpZ6vzGfVae3RBsd8eFTDegXI3fdQ6tKxofImD3ANhybaU6Upbrz0pqeaEd" +
          "FWRLbwy1FFevn/q5QhZmqpF+8Xt+ik2RMrY/KhCW3n7si2nQwU65z+VHMV+FYd" +
          "ajHzuCGHNGtrFXC1ADcYuD9lplomH/VAwdc98/SSOdpuWozEkySfzqBXAEssjG" +
          "2YifNBeCFDfggGCePQSP1luq7Fk3zmdAPQ2ts5ybffUqsd3sh7eXcdJRpPUah/" +
          "ijKLyBa7k0e43QIDAQAB"
      )))
    }
    private fun verifyManagedEndpoint(ip: String, proof: String): Boolean {
      // Any other length, including the empty string a missing proof key yields, is rejected
      // before decoding.
      if (proof.length != 344) return false
      // Malformed Base64 or a failing crypto call becomes false instead of an exception.
      return runCatching {
        val signature = Signature.getInstance("SHA256withRSA")
        signature.initVerify(MANAGED_ENDPOINT_AUTHORITY)
        // The signed message is the fixed prefix followed by the server string, UTF-8 encoded, as
        // documented on proof.
        signature.update("valtezo-managed-https-v1:$ip".toByteArray(Charsets.UTF_8))
        signature.verify(Base64.getDecoder().decode(proof))
      }.getOrDefault(false)
    }

    fun parse(value: JSONObject): XrayHttpsEndpoint {
      // Requires a JSON integer, so a string or fractional port that getInt alone might coerce is
      // refused.
      require(value.get("port") is Int) { "Некорректный порт резервного VPN" }
      // Every other key is required and getString throws when one is missing; proof alone is
      // optional.
      return XrayHttpsEndpoint(
        value.getString("nodeId"), value.getString("protocol"), value.getString("transport"),
        value.getString("security"), value.getString("server"), value.getInt("port"),
        value.getString("serverName"), value.getString("path"), value.getString("id"),
        value.getString("expectedIpv4"), value.getString("flow"),
        value.optString("proof")
      ).validate()
    }
  }
}
