/*
 * Checks three things against fixed inputs. The first is which domains and IP ranges the Xray
 * config sends to the direct outbound in whole-internet mode. The second is how a Profile's server
 * answer becomes a WireGuard tunnel config, and the third is how SecureStore saves, reloads and
 * clears a profile and hands out pending keys. The profile helper wraps a fresh client key and a
 * JSON answer with one endpoint, one address, one DNS server and both default routes.
 */
package app.valtezo.vpn

import com.wireguard.crypto.KeyPair
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest : AppTest() {
    /**
     * Each call without an argument draws a new random server key, and passing a string lets a
     * test put a malformed key into the answer.
     */
    private fun profile(serverKey: String = KeyPair().publicKey.toBase64()) = Profile(
        "https://vpn.example",
        KeyPair().privateKey.toBase64(),
        JSONObject().put("deviceId", "d1").put("accessToken", "t".repeat(32)).put("expiresAt", "2030-01-01T00:00:00Z")
            .put("tunnel", JSONObject().put("endpoint", "203.0.113.10:51820").put("serverPublicKey", serverKey)
                .put("addresses", JSONArray(listOf("10.8.0.2/32"))).put("dns", JSONArray(listOf("1.1.1.1")))
                .put("allowedIps", JSONArray(listOf("0.0.0.0/0", "::/0")))),
        "u1",
    )

    @Test
    fun wholeInternetConfigRoutesRussianDomainsAndRangesDirect() {
        val settings = XraySettings("vless", "ws", "203.0.113.10", 443, "vpn-gateway.example", "/valtezo-xray-v1",
            "2f1c6b2e-7a43-4c55-9a39-0d2f7e5b1c44", listOf("1.1.1.1"), 1280)
        val rules = JSONObject(XrayPolicy.config(settings, 5, false, VpnMode.ALL)).getJSONObject("routing").getJSONArray("rules")
        // Keeps the rules whose outboundTag is valtezo-ru-direct, so rules without that tag drop
        // out.
        val direct = (0 until rules.length()).map(rules::getJSONObject).filter { it.optString("outboundTag") == "valtezo-ru-direct" }
        val domains = direct.mapNotNull { it.optJSONArray("domain") }.flatMap { array -> (0 until array.length()).map(array::getString) }
        val ranges = direct.mapNotNull { it.optJSONArray("ip") }.flatMap { array -> (0 until array.length()).map(array::getString) }
        assertTrue(domains.containsAll(listOf("domain:ru", "domain:yandex.net", "full:ok.me")))
        // assertEquals on lists also compares order, so the direct rules must carry the ranges in
        // the same order as RussianRoutingData.ipv4.
        assertEquals(RussianRoutingData.ipv4, ranges)
    }

    @Test
    fun tunnelConfigBuildsForAValidAnswerAndFailsOnABadKey() {
        val config = profile().config(VpnMode.ALL, false)
        assertEquals("203.0.113.10:51820", config.peers.single().endpoint)
        assertThrows(IllegalArgumentException::class.java) { profile("not-a-key").config(VpnMode.ALL, false) }
        // A YouTube-mode tunnel config is expected to be refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { profile().config(VpnMode.YOUTUBE, false) }
    }

    @Test
    fun secureStoreLoadsASavedProfileAndKeepsThePendingKeyPerIdentity() {
        val store = SecureStore(app)
        val saved = profile()
        store.save(saved)
        // A second SecureStore reads the profile back from storage, and the two serialized forms
        // are compared whole.
        assertEquals(saved.serialize(), SecureStore(app).load()!!.serialize())
        val key = store.pendingKeyFor("https://vpn.example", "account:u1")
        assertEquals(key.privateKey, store.pendingKeyFor("https://vpn.example", "account:u1").privateKey)
        // Pending keys are kept per server and identity: repeat calls for account:u1 return the
        // same key, while account:u2 gets a different one.
        assertTrue(key.privateKey != store.pendingKeyFor("https://vpn.example", "account:u2").privateKey)
        store.clearAll()
        assertEquals(null, SecureStore(app).load())
    }
}
