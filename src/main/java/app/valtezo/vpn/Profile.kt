/*
 * Pairs a server's device-registration response with the local private key and reads tunnel
 * details from that JSON. Most properties are getters that read the stored JSON again on each
 * access, and they throw when a key is missing. `refreshed` merges a newer server response into a
 * new Profile, keeping the access token and any pools the server left out. `config` builds a
 * WireGuard configuration and `xraySettings` builds the proxy settings. `serialize` and
 * `deserialize` round-trip the profile as JSON.
 */
package app.valtezo.vpn

import com.wireguard.config.Config
import com.wireguard.config.Interface
import com.wireguard.config.Peer
import org.json.JSONObject

class Profile(
    val server: String,
    val privateKey: String,
    val response: JSONObject,
    val ownerUserId: String? = null,
) {
    val deviceId: String get() = response.getString("deviceId")
    val accessToken: String get() = response.getString("accessToken")
    private val settings: JSONObject get() = response.getJSONObject("tunnel")
    val endpoint: String get() = settings.getString("endpoint")
    val expiresAt: String get() = response.getString("expiresAt")

    /**
     * Returns a copy that keeps the same `response` instance and sets only the owner.
     */
    fun ownedBy(userId: String) = Profile(server, privateKey, response, userId)

    fun xraySettings(): XraySettings {
        require(server == "https://vpn.example") { "Полный VPN этого сервера пока не поддерживается" }
        val raw = response.optJSONObject("xray")
            ?: error("Сервер ещё не подготовил полный VPN. Повторите подключение позже.")
        // Copies the object through its string form so the `put` calls below leave the stored
        // response unchanged; `xrayHttpsPoolV2` wins over `xrayHttpsPool` when both exist.
        val merged = JSONObject(raw.toString())
        if (response.has("xrayPool")) merged.put("pool", response.getJSONObject("xrayPool"))
        if (response.has("xrayHttpsPoolV2")) {
            merged.put("httpsPool", response.getJSONObject("xrayHttpsPoolV2"))
        } else if (response.has("xrayHttpsPool")) {
            merged.put("httpsPool", response.getJSONObject("xrayHttpsPool"))
        }
        val settings = XraySettings.parse(merged)
        // No pool endpoint may share this device's id.
        val pool = settings.pool
        // The `!= true` check lets a missing pool or a missing endpoint list pass, and rejects
        // only a case-insensitive id match.
        require(pool?.endpoints?.any { it.id.equals(deviceId, true) } != true) {
            "Сервер не выдал отдельный ключ пула VPN"
        }
        val alternate = settings.httpsPool
        require(alternate?.endpoints?.any { it.id.equals(deviceId, true) } != true) {
            "Сервер не выдал отдельный ключ резервного VPN"
        }
        return settings
    }

    /**
     * The refresh must name the same device on Android. The stored access token overwrites any
     * token in the new response.
     */
    fun refreshed(value: JSONObject): Profile {
        require(
            value.getString("deviceId") == deviceId &&
                value.getString("platform") == "android"
        ) { "Сервер вернул другое устройство" }
        val merged = JSONObject(value.toString()).put("accessToken", accessToken)
        // When the server omits a pool that the stored response has, the pool is carried over from
        // the parsed settings; this calls `xraySettings`, so it throws for any server other than
        // the one required there.
        if (!value.has("xrayPool") && response.has("xrayPool")) {
            merged.put(
                "xrayPool",
                xraySettings().pool?.json() ?: throw IllegalArgumentException("Некорректный сохранённый пул VPN")
            )
        }
        if (!value.has("xrayHttpsPool") && response.has("xrayHttpsPool")) {
            merged.put(
                "xrayHttpsPool",
                xraySettings().httpsPool?.json()
                    ?: throw IllegalArgumentException("Некорректный сохранённый резервный VPN")
            )
        }
        // The server is normalised through `ServerMigration.origin`, as in `deserialize`.
        val updated = Profile(
            server = ServerMigration.origin(server),
            privateKey = privateKey,
            response = merged,
            ownerUserId = ownerUserId,
        )
        // Called only for its checks: it throws if the merged pools fail to parse or reuse the
        // device id; its result is discarded.
        if (merged.has("xrayPool") || merged.has("xrayHttpsPool")) {
            updated.xraySettings()
        }
        return updated
    }

    fun config(mode: VpnMode, youtubeInstalled: Boolean): Config {
        val allowed = configList("allowedIps").also(ConnectionPolicy::validateRoutes)
        // The MTU defaults to 1280 when absent; e.g. 1420 is accepted and 1600 throws.
        val mtu = settings.optInt("mtu", 1280)
        require(mtu in 1280..1500) { "Некорректный MTU" }
        val interfaceConfig = Interface.Builder()
            .parsePrivateKey(privateKey)
            .parseAddresses(configList("addresses").joinToString(", "))
            .parseDnsServers(configList("dns").joinToString(", "))
            .setMtu(mtu)
            .includeApplications(ConnectionPolicy.includedApplications(mode, youtubeInstalled))
            .build()
        // The keepalive of 25 s sends periodic packets over the tunnel; the allowed routes were
        // checked by `ConnectionPolicy.validateRoutes` above.
        val peerConfig = Peer.Builder()
            .parsePublicKey(settings.getString("serverPublicKey"))
            .parseEndpoint(endpoint)
            .parseAllowedIPs(allowed.joinToString(", "))
            .setPersistentKeepalive(25)
            .build()
        return Config.Builder().setInterface(interfaceConfig).addPeer(peerConfig).build()
    }

    private fun configList(name: String): List<String> {
        val array = settings.getJSONArray(name)
        // Rejects both an empty array and one with more than 32 entries; a missing key throws from
        // `getJSONArray`.
        require(array.length() in 1..32) { "Некорректная конфигурация сервера" }
        return (0 until array.length()).map(array::getString)
    }

    /**
     * A null `ownerUserId` is left out of the JSON, and `deserialize` reads the missing field as
     * blank and turns it back into null.
     */
    fun serialize(): String = JSONObject()
        .put("server", server)
        .put("privateKey", privateKey)
        .put("response", response)
        .put("ownerUserId", ownerUserId)
        .toString()

    companion object {
        fun deserialize(raw: String): Profile {
            val json = JSONObject(raw)
            return Profile(
                server = ServerMigration.origin(json.getString("server")),
                privateKey = json.getString("privateKey"),
                response = json.getJSONObject("response"),
                ownerUserId = json.optString("ownerUserId").takeIf(String::isNotBlank),
            )
        }
    }
}
