package app.valtezo.vpn

/**
 * One published state of the connection. The defaults describe the idle state: nothing starting,
 * no tunnel, mode ALL, no error and zero counters.
 */
data class ConnectionSnapshot(
    val connecting: Boolean = false,
    val up: Boolean = false,
    val active: Boolean = false,
    val recovering: Boolean = false,
    val verified: Boolean = false,
    val mode: VpnMode = VpnMode.ALL,
    val error: String? = null,
    val rx: Long = 0L,
    val tx: Long = 0L,
    val handshake: Long = 0L,
)
