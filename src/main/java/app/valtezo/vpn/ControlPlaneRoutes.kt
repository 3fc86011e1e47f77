/*
 * Chooses which control-plane base URL a request goes to and runs it under one overall deadline.
 * For the two primary origins, candidates returns the origin followed by the backup mirrors,
 * moving a recently remembered backup to the front. execute sends a GET to each route in turn
 * until one succeeds. For any other method it calls probe on each route and sends the real request
 * once, to the first route whose probe passes. Each success updates the volatile preferred pair
 * through remember, and retryable decides whether a failure may move on to the next route.
 */
package app.valtezo.vpn

import java.io.IOException
import java.net.SocketTimeoutException
import java.security.cert.CertificateException
import javax.net.ssl.SSLException

/**
 * Delivers Valtezo control-plane requests over distinct public routes and hostnames.
 * Mutating requests are probed first and then sent once to the probed route.
 */
object ControlPlaneRoutes {
    const val HEALTH_PATH = "/api/v1/status"

    val backups = listOf(
        "https://ru.control.example",
        "https://backup1.control.example:9443",
        "https://backup2.control.example:9443",
    )

    val hosts = linkedMapOf(
        "ru.control.example" to "203.0.113.10",
        "primary.control.example" to "203.0.113.20",
        "primary-ip.control.example" to "203.0.113.20",
        "backup1.control.example" to "203.0.113.30",
        "backup2.control.example" to "203.0.113.40",
    )

    /**
     * Sixty seconds in nanoseconds; a remembered backup older than this no longer changes the
     * route order.
     */
    private const val PREFERENCE_TTL_NANOS = 60_000_000_000L
    /**
     * Holds the backup URL and the System.nanoTime at which it was remembered; it is volatile so
     * every reader sees the latest pair.
     */
    @Volatile private var preferred: Pair<String, Long>? = null

    fun known(origin: String): Boolean = origin == "https://primary.control.example" ||
        origin == "https://primary-ip.control.example"

    /**
     * Example: if backup2 was remembered 10 s ago, the order is backup2, primary, ru, backup1; an
     * age that is negative or at least 60 s keeps the configured order.
     */
    fun candidates(origin: String, nowNanos: Long = System.nanoTime()): List<String> {
        if (!known(origin)) return listOf(origin)
        val mirrors = backups
        val configured = listOf(origin) + mirrors
        val cached = preferred
        if (cached == null || cached.first !in mirrors) return configured
        val age = nowNanos - cached.second
        return if (age !in 0 until PREFERENCE_TTL_NANOS) configured
        else listOf(cached.first) + configured.filterNot { it == cached.first }
    }

    /**
     * True for any non-GET request to the orders collection or one of its subpaths; a path such as
     * ordersX does not match.
     */
    fun canonicalMutation(path: String, method: String): Boolean =
        method != "GET" &&
            (path == "/api/v1/account/orders" || path.startsWith("/api/v1/account/orders/"))

    /**
     * A success on a non-backup route clears the preference. Repeating the same backup refreshes
     * its time only after the entry has expired, so otherwise it lapses 60 s after it was set.
     */
    private fun remember(candidate: String) {
        val now = System.nanoTime()
        val cached = preferred
        when {
            candidate !in backups -> preferred = null
            cached != null && cached.first == candidate ->
                if (now - cached.second !in 0 until PREFERENCE_TTL_NANOS) {
                    preferred = candidate to now
                }
            else -> preferred = candidate to now
        }
    }

    // TLS and certificate failures and interruptions are never retried on another route.
    fun retryable(error: Exception): Boolean {
        // Walks the whole cause chain, so a TLS error wrapped inside an IOException still stops
        // the switch to another route.
        var cause: Throwable? = error
        while (cause != null) {
            when (cause) {
                is SSLException,
                is CertificateException,
                is InterruptedException,
                -> return false
            }
            cause = cause.cause
        }
        // Only the outer exception's type is checked here. A status of 502, 503 or 504, or any
        // other IOException, allows another route; that includes the timeout thrown by
        // remainingMillis.
        return when (error) {
            is AccountRequestException -> error.status in setOf(502, 503, 504)
            is DeviceRequestException -> error.status in setOf(502, 503, 504)
            is ControlHttpException -> error.status in setOf(502, 503, 504)
            is IOException -> true
            else -> false
        }
    }

    fun <T> execute(
        origin: String,
        method: String,
        deadlineMillis: Long,
        attemptBudgetMillis: Long = 8_000,
        canonicalOnly: Boolean = false,
        probe: (String, Long) -> Unit,
        request: (String, Long) -> T,
    ): T {
        require(method in setOf("GET", "POST", "DELETE", "PUT", "PATCH"))
        val started = System.nanoTime()
        val routes = if (canonicalOnly) listOf(origin) else candidates(origin)
        // With a single route, because of canonicalOnly or an unknown origin, probing is skipped
        // and the request gets the whole remaining deadline.
        if (routes.size == 1) {
            return request(origin, remainingMillis(deadlineMillis, started))
        }
        var saved: Exception? = null
        routes.forEachIndexed { index, candidate ->
            val remaining = remainingMillis(deadlineMillis, started)
            val attemptsLeft = routes.size - index
            // Example: 9000 ms left over three routes gives 3000 ms each. The share is capped at
            // attemptBudgetMillis for GET or 3000 ms for mutations, and is never below 1 ms.
            val fairShare = remaining / attemptsLeft
            val ceiling = if (method == "GET") attemptBudgetMillis else 3_000L
            val attemptBudget = minOf(fairShare, ceiling).coerceAtLeast(1)
            try {
                if (method == "GET") {
                    val response = request(candidate, attemptBudget)
                    remember(candidate)
                    return response
                }
                probe(candidate, attemptBudget)
            } catch (error: Exception) {
                saved = error
                // A non-retryable error, or a failure on the last route, is rethrown; otherwise
                // the loop goes on to the next candidate.
                if (!retryable(error) || index == routes.lastIndex) throw error
                return@forEachIndexed
            }
            // The mutation itself is sent only once; its failure is not retried elsewhere.
            remember(candidate)
            // The real request gets all the remaining time, not the per-attempt share used by the
            // probe.
            return request(candidate, remainingMillis(deadlineMillis, started))
        }
        throw saved ?: IOException("Сервер Потока временно недоступен")
    }

    private fun remainingMillis(deadlineMillis: Long, startNanos: Long): Long {
        // Elapsed time is truncated to whole milliseconds; once the deadline is reached, a
        // SocketTimeoutException is thrown before any further attempt.
        val elapsed = (System.nanoTime() - startNanos) / 1_000_000
        val remaining = deadlineMillis - elapsed
        if (remaining <= 0) throw SocketTimeoutException("Сервер Потока временно недоступен")
        return remaining
    }

    internal fun resetPreference() {
        preferred = null
    }
}
