/*
 * Tracks how long VPN access remains by pairing the server's wall-clock expiry with a deadline on
 * the local elapsed clock, so moving the wall clock cannot extend access. start and restore create
 * leases and reject ones already expired, refresh moves both limits forward, and record stores the
 * three values that restore reads back.
 */
package app.valtezo.vpn

import java.time.Instant
import org.json.JSONObject

/** Тестируемая оценка оставшегося доступа с местным монотонным дедлайном. */
class PoolAccessLease private constructor(
    private var expiresAt: Long,
    private var deadline: Long,
    private val startedAt: Long,
) {
    fun record(): JSONObject = JSONObject()
        .put(EXPIRES_AT, expiresAt)
        .put(DEADLINE, deadline)
        .put(STARTED_AT, startedAt)

    /**
     * All three checks must pass; an elapsed reading below startedAt means the counter went
     * backwards, and it fails even before the deadline.
     */
    fun valid(wallNow: Long, elapsedNow: Long): Boolean =
        elapsedNow >= startedAt &&
            elapsedNow < deadline &&
            wallNow < expiresAt

    /** Продление сохраняет уже локально подтверждённый остаток времени. */
    fun refresh(expiration: String, wallNow: Long, elapsedNow: Long) {
        val next = expirationMillis(expiration)
        val remaining = next - wallNow
        require(remaining in 1..MAX_LIFETIME) { "Срок доступа закончился" }
        // Example: deadline 1000, expiresAt 5000, next 8000, wallNow 4000 and elapsedNow 200 give
        // min(1000 + 3000, 200 + 4000) = 4000, so only the time the server added is granted
        // locally.
        deadline = minOf(deadline + (next - expiresAt), elapsedNow + remaining)
        expiresAt = next
    }

    companion object {
        fun start(expiration: String, wallNow: Long, elapsedNow: Long): PoolAccessLease {
            val expiresAt = expirationMillis(expiration)
            val remaining = expiresAt - wallNow
            require(remaining in 1..MAX_LIFETIME && elapsedNow >= 0) { "Срок доступа закончился" }
            return PoolAccessLease(expiresAt, elapsedNow + remaining, elapsedNow)
        }

        fun restore(value: JSONObject, wallNow: Long, elapsedNow: Long): PoolAccessLease {
            val restored = PoolAccessLease(
                value.getLong(EXPIRES_AT),
                value.getLong(DEADLINE),
                value.getLong(STARTED_AT),
            )
            // Missing keys throw from getLong, and a stored span outside the allowed lifetime is
            // rejected like an expired lease.
            require(restored.deadline - restored.startedAt in 1..MAX_LIFETIME &&
                restored.valid(wallNow, elapsedNow)) { "Сохранённый срок доступа закончился" }
            return restored
        }

        fun expirationMillis(value: String): Long = try {
            Instant.parse(value).toEpochMilli()
        } catch (error: Exception) {
            throw IllegalArgumentException("Некорректный срок доступа VPN")
        }

        private const val EXPIRES_AT = "expiresAt"
        private const val DEADLINE = "deadline"
        private const val STARTED_AT = "startedAt"
        private const val MAX_LIFETIME = 347_846_400_000L
    }
}
