/*
 * HTTPS endpoint: server, server name, path and expected IPv4 address.
 */
package app.valtezo.vpn

data class HttpsIngress(
    val server: String,
    val serverName: String,
    val path: String,
    val expectedIpv4: String,
)
