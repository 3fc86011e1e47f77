/*
 * Coordinates adding this phone to an account, with one attempt per account and revision. Repeat
 * calls join that attempt and share its result. Subscription and free-slot checks run before the
 * caller's start function. The current predicate is checked on entry and again when a result
 * arrives, so a stale pair yields CANCELED.
 */
package app.valtezo.vpn

import org.json.JSONObject

/**
 * The predicate reports whether the session and revision pair is still the live one.
 */
class AccountEnrollment(private val current: (AccountSession, Long) -> Boolean) {
    /**
     * Only the latest attempt is kept; it is read and replaced only under synchronized(this).
     */
    private var attempt: Attempt? = null

    fun ensure(
        account: AccountSession,
        revision: Long,
        hasOwnedProfile: Boolean,
        summary: JSONObject,
        force: Boolean = false,
        start: ((String?) -> Unit) -> Unit,
        done: (EnrollmentResult) -> Unit
    ) {
        if (!current(account, revision)) {
            done(EnrollmentResult(EnrollmentAction.CANCELED))
            return
        }
        if (hasOwnedProfile) {
            done(EnrollmentResult(EnrollmentAction.READY))
            return
        }
        // Повторные вызовы для того же аккаунта и ревизии получают результат текущей попытки.
        val current = synchronized(this) {
            val active = attempt?.takeIf { it.account == account && it.revision == revision }
            // A running attempt is always joined. A finished one is reused unless force is set, so
            // force restarts only completed attempts.
            if (active != null && (active.result == null || !force)) {
                // Getting here means hasOwnedProfile is false, so a remembered READY no longer
                // holds and is replaced by RETRY for this and later callers.
                if (active.result?.action == EnrollmentAction.READY) {
                    active.result = EnrollmentResult(
                        EnrollmentAction.RETRY,
                        "Доступ этого телефона больше не сохранён. Проверьте устройства и повторите добавление."
                    )
                }
                val finished = active.result
                if (finished != null) done(finished) else active.callbacks.add(done)
                return
            }
            // The new attempt replaces any older one. Callbacks queued on the older one stay with
            // that object.
            Attempt(account, revision, mutableListOf(done)).also { attempt = it }
        }
        val subscription = summary.optJSONObject("subscription")
        val allowance = subscription?.let(AccountCommerce::allowance)
        val blocked = when {
            // Only an explicit false "active" value blocks; a missing flag lets enrollment
            // proceed.
            subscription == null || subscription.opt("active") == false -> EnrollmentResult(
                EnrollmentAction.SUBSCRIPTION,
                "Нужна действующая подписка, чтобы добавить этот телефон."
            )
            // Zero remaining slots blocks; when allowance returns null, the slot check is skipped.
            allowance != null && allowance.remaining == 0 -> EnrollmentResult(
                EnrollmentAction.DEVICES,
                "Все места заняты. Отключите ненужное устройство или увеличьте лимит подписки."
            )
            else -> null
        }
        if (blocked != null) {
            finish(current, blocked)
            return
        }
        try {
            // start receives a completion callback. A null message gives READY, and any message
            // gives RETRY carrying it; an exception from start gives a generic RETRY.
            start { message ->
                finish(
                    current,
                    if (message == null) EnrollmentResult(EnrollmentAction.READY)
                    else EnrollmentResult(EnrollmentAction.RETRY, message)
                )
            }
        } catch (e: Exception) {
            finish(current, EnrollmentResult(EnrollmentAction.RETRY, "Не удалось добавить телефон. Повторите попытку."))
        }
    }

    private fun finish(value: Attempt, result: EnrollmentResult) {
        val outcome = if (current(value.account, value.revision)) result else EnrollmentResult(EnrollmentAction.CANCELED)
        val callbacks = synchronized(this) {
            value.result = outcome
            // Callbacks are copied and cleared under the lock, then run outside it, so a callback
            // may call ensure again. Later joiners get the stored result directly.
            value.callbacks.toList().also { value.callbacks.clear() }
        }
        callbacks.forEach { it(outcome) }
    }

    private data class Attempt(
        val account: AccountSession,
        val revision: Long,
        val callbacks: MutableList<(EnrollmentResult) -> Unit> = mutableListOf(),
        var result: EnrollmentResult? = null
    )
}
