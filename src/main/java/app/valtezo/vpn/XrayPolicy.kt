/*
 * Turns validated settings and an already-open TUN file descriptor into one Xray JSON
 * configuration string, and checks whether a health timestamp is still fresh. config builds a
 * single direct proxy or a pool of outbounds behind a leastPing balancer, based on config.pooled.
 * Before routing all TUN traffic, it places a control-plane rule that sends known host addresses
 * out through a freedom outbound. Routing, DNS and outbounds live in separate JSON objects. These
 * are nested into one root, which mode-specific policy may then change before the control-plane
 * DNS hosts are merged in last.
 */
package app.valtezo.vpn

import org.json.JSONArray
import org.json.JSONObject

object XrayPolicy {
    const val VERSION = "26.11.9"
    const val HOST = "vpn-host.example"
    const val WS_PATH = "/valtezo-xray-v1"
    const val SERVER_IP = "203.0.113.10"
    const val TUN_ADDRESS = "172.31.253.1"
    const val HEALTH_MAX_AGE = 75_000L

    /**
     * True only for a positive stamp that is not in the future and is less than HEALTH_MAX_AGE
     * old, in the callers' time unit. For example, verifiedAt 1000 with now 75999 is fresh, now
     * 76000 is stale, and now 999 is rejected outright.
     */
    fun healthRecent(verifiedAt: Long, now: Long) =
        verifiedAt > 0 && now >= verifiedAt && now - verifiedAt < HEALTH_MAX_AGE

    fun config(
        settings: XraySettings,
        fd: Int,
        filterAds: Boolean = false,
        mode: VpnMode = VpnMode.ALL
    ): String {
        // Everything below reads the value that validate returns, never settings directly.
        val config = settings.validate()
        // A negative descriptor fails with IllegalArgumentException before any JSON is built.
        require(fd >= 0) { "VPN-интерфейс недоступен" }
        // tls nests inside stream, and stream inside proxy. This chain is only put into the output
        // in the non-pooled branch.
        val tls = JSONObject()
            .put("serverName", config.serverName)
            .put("allowInsecure", false)
            .put("minVersion", "1.2")
            .put("alpn", JSONArray(listOf("http/1.1")))
        val stream = JSONObject()
            .put("network", "ws")
            .put("security", "tls")
            .put("tlsSettings", tls)
            .put("wsSettings", JSONObject()
                .put("path", config.path)
                .put("host", config.serverName)
                .put("heartbeatPeriod", 20))
        val proxy = JSONObject()
            .put("tag", "valtezo-vless")
            .put("protocol", "vless")
            .put("settings", JSONObject()
                .put("address", config.server)
                .put("port", config.port)
                .put("id", config.id)
                .put("encryption", "none"))
            .put("streamSettings", stream)
        // Outbound order is the pool-block entry, then reality nodes, then HTTPS nodes when
        // pooled, or the single proxy otherwise. valtezo-control is appended last in both cases.
        val outbounds = JSONArray()
        // This rule goes into the list before any catch-all tun rule. Control-plane addresses on
        // 443/9443 over TCP therefore match here first and go straight out through valtezo-control.
        // Each address becomes a /32, and distinct drops addresses shared by several hosts.
        val routes = JSONArray().put(
            JSONObject()
                .put("type", "field")
                .put("inboundTag", JSONArray(listOf("valtezo-tun")))
                .put("ip", JSONArray(ControlPlaneRoutes.hosts.values.distinct().map { "$it/32" }))
                .put("port", "443,9443")
                .put("network", "tcp")
                .put("outboundTag", "valtezo-control")
        )
        // routing holds the same routes array, so rules added to routes below still end up in
        // routing.
        val routing = JSONObject().put("domainStrategy", "AsIs").put("rules", routes)
        if (config.pooled) {
            // Blackhole discards whatever reaches it, so if the balancer has no node to pick,
            // traffic is dropped rather than leaking out.
            outbounds.put(
                JSONObject()
                    .put("tag", "valtezo-pool-block")
                    .put("protocol", "blackhole")
                    .put("settings", JSONObject())
            )
            // A null pool adds no reality outbounds. Tags come from nodeId, so duplicate ids
            // within one list would give duplicate tags.
            config.pool?.endpoints.orEmpty().forEach { endpoint ->
                outbounds.put(
                    JSONObject()
                        .put("tag", "valtezo-node-${endpoint.nodeId}")
                        .put("protocol", "vless")
                        .put("settings", JSONObject()
                            .put("address", endpoint.server)
                            .put("port", endpoint.port)
                            .put("id", endpoint.id)
                            .put("flow", endpoint.flow)
                            .put("encryption", "none"))
                        .put("streamSettings", JSONObject()
                            .put("network", "tcp")
                            .put("security", "reality")
                            .put("realitySettings", JSONObject()
                                .put("serverName", endpoint.serverName)
                                .put("publicKey", endpoint.publicKey)
                                .put("shortId", endpoint.shortId)
                                .put("fingerprint", "chrome")
                                .put("spiderX", "/")))
                )
            }
            // The "https-" infix keeps these tags distinct from reality tags even when both lists
            // share a nodeId.
            config.httpsPool?.endpoints.orEmpty().forEach { endpoint ->
                outbounds.put(
                    JSONObject()
                        .put("tag", "valtezo-node-https-${endpoint.nodeId}")
                        .put("protocol", "vless")
                        .put("settings", JSONObject()
                            .put("address", endpoint.server)
                            .put("port", endpoint.port)
                            .put("id", endpoint.id)
                            .put("encryption", "none"))
                        .put("streamSettings", JSONObject()
                            .put("network", "ws")
                            .put("security", "tls")
                            .put("tlsSettings", JSONObject()
                                .put("serverName", endpoint.serverName)
                                .put("allowInsecure", false)
                                .put("minVersion", "1.2")
                                .put("alpn", JSONArray(listOf("http/1.1"))))
                            .put("wsSettings", JSONObject()
                                .put("path", endpoint.path)
                                .put("host", endpoint.serverName)
                                .put("heartbeatPeriod", 20)))
                )
            }
            // This catch-all is appended after the control-plane rule, so only TUN traffic that
            // misses that rule reaches the balancer.
            routes.put(
                JSONObject()
                    .put("type", "field")
                    .put("inboundTag", JSONArray(listOf("valtezo-tun")))
                    .put("balancerTag", "valtezo-auto")
            )
            // The "valtezo-node-" prefix selects both the reality tags and the "valtezo-node-https-"
            // tags, but not valtezo-pool-block, which is used only as the fallback.
            routing.put("balancers", JSONArray().put(
                JSONObject()
                    .put("tag", "valtezo-auto")
                    .put("selector", JSONArray(listOf("valtezo-node-")))
                    .put("fallbackTag", "valtezo-pool-block")
                    .put("strategy", JSONObject().put("type", "leastPing"))
            ))
        } else {
            // Without a pool, the single proxy gets every remaining TUN connection.
            outbounds.put(proxy)
            routes.put(
                JSONObject()
                    .put("type", "field")
                    .put("inboundTag", JSONArray(listOf("valtezo-tun")))
                    .put("outboundTag", "valtezo-vless")
            )
        }
        // Control-plane traffic leaves directly and resolves names to IPv4 only.
        outbounds.put(
            JSONObject()
                .put("tag", "valtezo-control")
                .put("protocol", "freedom")
                .put("settings", JSONObject().put("domainStrategy", "UseIPv4"))
        )
        // The descriptor goes in as a string in env. Logging is fully off. The inbound tag
        // valtezo-tun is the one that every routing rule above matches on.
        val root = JSONObject()
            .put("env", JSONObject().put("xray.tun.fd", fd.toString()))
            .put("log", JSONObject()
                .put("access", "none")
                .put("error", "none")
                .put("loglevel", "none"))
            .put("dns", JSONObject()
                .put("queryStrategy", "UseIPv4")
                .put("servers", JSONArray(config.effectiveDns)))
            .put("inbounds", JSONArray().put(
                JSONObject()
                    .put("tag", "valtezo-tun")
                    .put("protocol", "tun")
                    .put("settings", JSONObject()
                        .put("name", "Valtezo")
                        .put("mtu", config.effectiveMtu))
            ))
            .put("outbounds", outbounds)
            .put("routing", routing)
        // The observatory probes the same valtezo-node- prefix as the balancer, every 5 seconds.
        // It supplies the latency that leastPing chooses by.
        if (config.pooled) {
            root.put("observatory", JSONObject()
                .put("subjectSelector", JSONArray(listOf("valtezo-node-")))
                .put("probeUrl", "https://www.gstatic.com/generate_204")
                .put("probeInterval", "5s")
                .put("enableConcurrency", true))
        }
        // Only in ALL mode does RussianRoutingPolicy receive the finished root to change, along
        // with the pooled and ad-filter flags.
        if (mode == VpnMode.ALL) {
            RussianRoutingPolicy.apply(root, config.pooled, filterAds)
        }
        // This runs after any policy change so it keeps an existing hosts object. Control-plane
        // entries overwrite any same-named keys in it.
        root.getJSONObject("dns").put(
            "hosts",
            (root.getJSONObject("dns").optJSONObject("hosts") ?: JSONObject()).also { hosts ->
                ControlPlaneRoutes.hosts.forEach { (host, address) -> hosts.put(host, address) }
            })
        // The config is returned as compact JSON text.
        return root.toString()
    }
}
