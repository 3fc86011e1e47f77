/*
 * Rewrites a JSON proxy config in place for split routing: video domains go through the VPN,
 * Russian domains and IPv4 ranges go direct, and DNS is split the same way. apply expects
 * routing.rules to hold a detection rule at index 0, plus an outbounds array and an inbounds array
 * whose first entry is the tunnel inbound. It replaces the rule list, appends the two outbounds
 * those rules name, turns on sniffing and replaces the dns block.
 */
package app.valtezo.vpn

import org.json.JSONArray
import org.json.JSONObject

object RussianRoutingPolicy {
    /**
     * The "domain:" prefix makes each entry match the name and its subdomains.
     */
    val videoDomains = listOf(
        "youtube.com",
        "youtube.ru",
        "youtu.be",
        "youtube-nocookie.com",
        "googlevideo.com",
        "ytimg.com",
        "ggpht.com",
        "youtubei.googleapis.com",
        "youtube.googleapis.com",
        "youtubeembeddedplayer.googleapis.com",
        "yt3.googleusercontent.com",
        "yt.be",
        "youtubekids.com",
        "youtubeeducation.com",
    ).map { "domain:$it" }

    /**
     * Built once, on first use, from RussianRoutingData. distinct drops entries that repeat, for
     * example one that duplicates the three top-level rules.
     */
    val russianDomains by lazy {
        (listOf("domain:ru", "domain:su", "domain:xn--p1ai") + RussianRoutingData.domains.map {
            // A wildcard entry "+.a.b" becomes "domain:a.b". A plain "a.b" becomes "full:a.b",
            // which matches only that exact name.
            if (it.startsWith("+.")) "domain:${it.removePrefix("+.")}" else "full:$it"
        }).distinct()
    }

    private fun rule() = JSONObject().put("type", "field")
    private fun tunRule() = rule().put("inboundTag", JSONArray(listOf("valtezo-tun")))
    /**
     * Mutates and returns target. With a pool it points at the "valtezo-auto" balancer, otherwise at
     * the single "valtezo-vless" outbound.
     */
    private fun vpn(usePool: Boolean, target: JSONObject): JSONObject =
        target.put(if (usePool) "balancerTag" else "outboundTag", if (usePool) "valtezo-auto" else "valtezo-vless")

    fun apply(config: JSONObject, pooled: Boolean, filterAds: Boolean) {
        val routing = config.getJSONObject("routing")
        val detection = routing.getJSONArray("rules").getJSONObject(0)
        // Rules are tried in order. DNS-inbound traffic goes first, then tunnel port-53 DNS, then
        // the original detection rule, video, Russian TCP domains, remaining TCP 443, Russian IPv4
        // TCP, and finally a catch-all to the VPN. So a Russian domain on port 443 goes direct,
        // because its domain rule comes before the 443 rule.
        val dns = JSONArray()
            .put(vpn(pooled, rule().put("inboundTag", JSONArray(listOf("valtezo-dns-vpn")))))
            .put(rule().put("inboundTag", JSONArray(listOf("valtezo-dns-direct"))).put("outboundTag", "valtezo-ru-direct"))
            .put(tunRule().put("port", "53").put("network", "tcp,udp").put("outboundTag", "valtezo-dns-out"))
            .put(detection)
            .put(vpn(pooled, tunRule().put("domain", JSONArray(videoDomains))))
            .put(tunRule().put("network", "tcp").put("domain", JSONArray(russianDomains)).put("outboundTag", "valtezo-ru-direct"))
            .put(vpn(pooled, tunRule().put("network", "tcp").put("port", "443")))
            .put(tunRule().put("network", "tcp").put("ip", JSONArray(RussianRoutingData.ipv4)).put("outboundTag", "valtezo-ru-direct"))
            .put(vpn(pooled, tunRule()))

        routing.put("domainStrategy", "IPOnDemand").put("rules", dns)
        // These are the two outbounds the new rules refer to by tag. The direct one forces IPv4,
        // matching the UseIPv4 DNS query strategy below.
        config.getJSONArray("outbounds")
            .put(
                JSONObject()
                    .put("tag", "valtezo-ru-direct")
                    .put("protocol", "freedom")
                    .put("settings", JSONObject().put("targetStrategy", "ForceIPv4")),
            )
            .put(JSONObject().put("tag", "valtezo-dns-out").put("protocol", "dns").put("settings", JSONObject()))

        // Sniffing with routeOnly gives the domain rules a hostname from HTTP, TLS or QUIC, while
        // the connection keeps its original destination.
        config.getJSONArray("inbounds").getJSONObject(0).put(
            "sniffing",
            JSONObject()
                .put("enabled", true)
                .put("destOverride", JSONArray(listOf("http", "tls", "quic")))
                .put("routeOnly", true),
        )

        // Ad filtering uses a single encrypted resolver; otherwise two resolvers are listed.
        val encrypted = if (filterAds) listOf(
            "https://dns.adguard-dns.com/dns-query",
        ) else listOf("https://1.1.1.1/dns-query", "https://1.0.0.1/dns-query")
        // Adds one server per resolver under the given tag. With domains, each server is limited
        // to them and skips fallback, and only the last one sets finalQuery. With two resolvers,
        // the flags are false, then true.
        fun group(array: JSONArray, tag: String, domains: List<String>? = null) = encrypted.forEachIndexed { index, address ->
            array.put(JSONObject().put("address", address).put("tag", tag).put("queryStrategy", "UseIPv4").apply {
                if (domains != null) put("domains", JSONArray(domains)).put("skipFallback", true).put("finalQuery", index == encrypted.lastIndex)
            })
        }
        // Three groups: video domains tagged valtezo-dns-vpn, Russian domains tagged
        // valtezo-dns-direct, then unrestricted VPN servers. The tags link queries to the
        // inbound-tag DNS rules at the top of the routing list.
        val servers = JSONArray()
        group(servers, "valtezo-dns-vpn", videoDomains)
        group(servers, "valtezo-dns-direct", russianDomains)
        group(servers, "valtezo-dns-vpn")
        val dnsObject = JSONObject().put("queryStrategy", "UseIPv4").put("tag", "valtezo-dns-vpn").put("disableFallbackIfMatch", true).put("servers", servers)
        if (filterAds) {
            // Pins the filtering resolver's hostname to DnsFiltering.SERVERS, so reaching it does
            // not itself need a DNS lookup.
            dnsObject.put("hosts", JSONObject().put("dns.adguard-dns.com", JSONArray(DnsFiltering.SERVERS)))
        }
        config.put("dns", dnsObject)
    }
}
