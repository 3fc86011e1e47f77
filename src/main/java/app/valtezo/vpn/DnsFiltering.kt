package app.valtezo.vpn

/**
 * The filtering DNS servers are used only in all-traffic mode with the filter enabled;
 * otherwise the settings' effective DNS is used.
 */
object DnsFiltering {
    val SERVERS = listOf("94.140.14.14", "94.140.15.15")

    /**
     * A disabled filter or any mode but ALL returns settings.effectiveDns.
     */
    fun dns(settings: XraySettings, mode: VpnMode, enabled: Boolean): List<String> =
        if (enabled && mode == VpnMode.ALL) SERVERS else settings.effectiveDns
}
