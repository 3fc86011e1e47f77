/*
 * Releases an account on logout in the background: if the profile is owned by the account's user
 * and ProfileOwnership.belongsToGrant accepts it against the server's "me" reply, the profile's
 * device is deleted, then logout is posted.
 */
package app.valtezo.vpn

import java.util.concurrent.Executors

import org.json.JSONObject

/** Runs logout release work on its own worker, independent of the caller's lifecycle. */
object AccountLogout {
    private val worker = Executors.newCachedThreadPool()

    fun release(
        account: AccountSession,
        profile: Profile?,
        request: (String, String, JSONObject?, AccountSession) -> JSONObject,
    ) {
        worker.execute {
            try {
                if (profile != null && profile.ownerUserId == account.userId) {
                    val me = request("me", "GET", null, account)
                    try {
                        if (ProfileOwnership.belongsToGrant(profile, account, me)) {
                            request("devices/${AccountCommerce.orderId(profile.deviceId)}", "DELETE", null, account)
                        }
                    } catch (_: Exception) {
                    }
                }
            } catch (_: Exception) {
            }
            // Runs even when the lookup or device deletion fails, since each earlier failure is
            // swallowed by its own catch.
            try { request("logout", "POST", JSONObject(), account) } catch (_: Exception) {}
        }
    }
}
