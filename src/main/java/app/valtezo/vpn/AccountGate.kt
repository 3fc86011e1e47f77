package app.valtezo.vpn

import org.json.JSONObject

/**
 * Monotonic time, so wall-clock changes cannot stretch or shorten the return window.
 */
class AccountGate(private val monotonicMillis: () -> Long = { System.nanoTime() / 1_000_000 }) {
    @Volatile private var validated: AccountSession? = null
    private var entitlement: JSONObject? = null
    private var systemReturnUntil = 0L
    /** Set until the current session has been validated against a fresh server response. */
    @Volatile var needsEntryValidation = true
        private set

    /** Keeps the session trusted only when returning within the window opened by
     * [allowSystemReturn]; any other visit requires validation again. */
    @Synchronized fun beginVisit() {
        // The window counts only if it was opened and the session still passes permits() at
        // return.
        val returnedIntentionally = permits() && monotonicMillis() <= systemReturnUntil &&
            systemReturnUntil > 0L
        // The window is single-use: any visit closes it, whether or not it matched.
        systemReturnUntil = 0L
        if (!returnedIntentionally) needsEntryValidation = true
    }

    @Synchronized fun allowSystemReturn() {
        // Opens a 120_000 ms (two-minute) window, and only for a session already permitted.
        if (permits()) systemReturnUntil = monotonicMillis() + 120_000L
    }

    @Synchronized fun clear() { validated = null; entitlement = null; needsEntryValidation = true; systemReturnUntil = 0L }

    @Synchronized fun accept(session: AccountSession, response: JSONObject) {
        // Validation runs first, so a rejected response leaves the previous state unchanged.
        validateResponse(session, response)
        validated = session
        // Stored as a copy, so later edits to the response cannot change the entitlement.
        entitlement = response.optJSONObject("subscription")?.let { JSONObject(it.toString()) }
        needsEntryValidation = false
    }

    companion object {
        /** Requires a verified, unblocked user whose id and email match the session. */
        fun validateResponse(session: AccountSession, response: JSONObject) {
            session.validate()
            val user = response.getJSONObject("user")
            // A missing "blocked" field counts as blocked, and a missing "verified" field as
            // unverified.
            check(user.optBoolean("verified", false) && !user.optBoolean("blocked", true) &&
                user.optString("id") == session.userId &&
                AccountPolicy.email(user.optString("email")) == session.email) {
                "Подтвердите почту и войдите в действующий аккаунт"
            }
        }

        fun shouldRestoreOnResume(hasSession: Boolean, busy: Boolean, requiresValidation: Boolean): Boolean =
            hasSession && !busy && requiresValidation
    }

    /** True only for the validated session once entry validation has passed. */
    @Synchronized fun permits(session: AccountSession? = validated): Boolean = !needsEntryValidation &&
        session != null && session == validated

    @Synchronized fun requireSession(): AccountSession = validated?.takeIf(::permits)
        ?: error("Сначала войдите в аккаунт Потока")

    @Synchronized fun knownSession(): AccountSession? = validated

    @Synchronized fun subscription(): JSONObject? = if (permits()) entitlement?.let { JSONObject(it.toString()) } else null

    // A stale rejection for an older session must not wipe a newer one.
    @Synchronized fun reject(session: AccountSession) { if (validated == session) clear() }
}
