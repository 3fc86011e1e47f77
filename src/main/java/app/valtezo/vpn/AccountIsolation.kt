package app.valtezo.vpn

import android.content.Context
import android.content.SharedPreferences

/** A durable reset marker and a revision counter: the revision lets account work check that the
 * account was not replaced while it was in flight. */
open class AccountIsolation(context: Context) {
    private val gate = (context.applicationContext as ValtezoApp).accountGate
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private var revision = prefs.getLong("revision", 0L)
    /**
     * Read from prefs so that an interrupted logout is still pending after a restart.
     */
    @Volatile var resetting = prefs.getBoolean("reset_pending", false)
        private set

    @Synchronized fun ticket(): Long = revision

    @Synchronized fun valid(ticket: Long): Boolean = !resetting && ticket == revision

    /**
     * Each new revision invalidates tickets held by earlier work; the gate is cleared even if the
     * check fails.
     */
    @Synchronized fun beginAuthentication(): Long {
        gate.clear()
        check(!resetting) { "Дождитесь завершения выхода" }
        revision++
        check(persist(revision, false)) { "Не удалось сохранить состояние входа" }
        return revision
    }

    @Synchronized fun beginReset(): Long {
        gate.clear()
        // A retry of the same durable reset must retain its ticket.
        if (!resetting) revision++
        resetting = true
        check(persist(revision, true)) { "Не удалось сохранить начало выхода" }
        return revision
    }

    /** Runs [block] only while [ticket] is still the current revision and no reset is pending. */
    @Synchronized fun <T> commit(ticket: Long, block: () -> T): T {
        // Runs under the same lock as revision changes, so the ticket cannot go stale during the
        // block.
        check(valid(ticket)) { "Аккаунт изменился. Войдите ещё раз." }
        return block()
    }

    /** Invalidates a still-current ticket by starting a new authentication; does nothing during reset. */
    @Synchronized fun cancel(ticket: Long) { if (valid(ticket)) beginAuthentication() }

    @Synchronized fun finishReset(ticket: Long) {
        // Only the ticket from the current reset can finish it.
        check(resetting && revision == ticket) { "Выход уже выполняется" }
        // Persisted before the flag is cleared in memory, so a failed write keeps the reset
        // pending.
        check(persist(revision, false)) { "Не удалось завершить очистку" }
        resetting = false
    }

    protected open fun persist(revision: Long, pending: Boolean): Boolean =
        prefs.edit().putLong("revision", revision).putBoolean("reset_pending", pending).commit()

    companion object { const val PREFS = "valtezo_identity_lifecycle" }
}
