/*
 * Two VPN mode values; nothing shown here attaches behaviour to either.
 */
package app.valtezo.vpn

enum class VpnMode {
    ALL,
    YOUTUBE,
}
