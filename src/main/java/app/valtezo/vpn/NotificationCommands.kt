/*
 * Decides which effect a notification command should produce while a stop may be in flight.
 * request records the wanted mode and, unless a stop is already pending or that mode is already
 * active, starts a stop tagged with a new id. stopped must be passed that id and turns the outcome
 * into Connect to the latest target, Finish or Failed. cancel clears the state so an old id yields
 * Keep.
 */
package app.valtezo.vpn

/** Machine d'effets des commandes de notification. */
class NotificationCommands {
    private var sequence = 0L
    private var operation: Long? = null
    private var target: VpnMode? = null

    val stopping: Boolean get() = operation != null
    val switchingTo: VpnMode? get() = target.takeIf { stopping }
    val disconnecting: Boolean get() = stopping && target == null

    fun request(mode: VpnMode?, currentMode: VpnMode, active: Boolean, externalCommand: Boolean = false): Effect {
        if (externalCommand) cancel()
        this.target = mode
        // While a stop is pending, a newer request only replaces target, so the connect that
        // follows uses the last mode requested.
        if (operation != null) return Effect.Keep
        if (!externalCommand && mode != null && active && mode == currentMode) return Effect.Keep
        val id = ++sequence
        operation = id
        return Effect.Stop(id)
    }

    fun stopped(id: Long, clean: Boolean, cancelled: Boolean): Effect {
        if (operation != id) return Effect.Keep
        operation = null
        if (!clean) {
            target = null
            return Effect.Failed
        }
        if (cancelled) {
            target = null
            return Effect.Finish
        }
        return target?.let(Effect::Connect) ?: Effect.Finish
    }

    fun cancel() {
        operation = null
        target = null
        sequence++
    }

    sealed class Effect {
        data class Stop(val operation: Long) : Effect()
        data class Connect(val mode: VpnMode) : Effect()
        object Finish : Effect()
        object Failed : Effect()
        object Keep : Effect()
    }
}
