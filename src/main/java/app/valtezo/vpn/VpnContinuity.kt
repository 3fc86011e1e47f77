/*
 * Tracks VPN liveness from caller-supplied uptime milliseconds. Stale and unhealthy timers start
 * at the first observation and are cleared by signal, healthy and attempted. Reconnect attempts
 * back off, and only healthy resets the backoff.
 */
package app.valtezo.vpn

import kotlin.math.min

class VpnContinuity {
    /**
     * The value -1 means no timer is running.
     */
    private var staleSince = -1L
    private var unhealthySince = -1L
    private var retryAt = 0L
    private var failures = 0

    fun signal() {
        staleSince = -1L
        unhealthySince = -1L
    }

    fun healthy() {
        staleSince = -1L
        unhealthySince = -1L
        retryAt = 0L
        failures = 0
    }

    /**
     * The first call starts the timer and returns false, and later calls return true once 8 s have
     * passed.
     */
    fun controlTimedOut(uptime: Long): Boolean {
        if (staleSince < 0) {
            staleSince = uptime
        }
        return uptime - staleSince >= 8_000L
    }

    fun controlAnswered() {
        staleSince = -1L
    }

    fun healthFailed(uptime: Long): Boolean {
        if (unhealthySince < 0) {
            unhealthySince = uptime
        }
        return uptime - unhealthySince >= 60_000L
    }

    fun retryReady(uptime: Long): Boolean {
        return uptime >= retryAt
    }

    fun attempted(uptime: Long) {
        val delays = longArrayOf(2_000L, 5_000L, 10_000L, 20_000L, 30_000L)
        // The delay is indexed by the failure count before the increment and capped at the last
        // entry: 0 gives 2 s, 1 gives 5 s, and 4 or more give 30 s.
        retryAt = uptime + delays[min(failures++, delays.lastIndex)]
        staleSince = -1L
        unhealthySince = -1L
    }

    /**
     * True only if receivedAt is set, not in the future, and less than 12 s old.
     */
    fun controlResponsive(receivedAt: Long, uptime: Long): Boolean =
        receivedAt > 0 && uptime >= receivedAt && uptime - receivedAt < 12_000L
}
