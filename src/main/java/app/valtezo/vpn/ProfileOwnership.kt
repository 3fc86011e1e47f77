/*
 * Decides whether a stored profile belongs to the signed-in account's grant by checking it against
 * an account summary from the server. `belongsToGrant` checks ownership, the server, the user's
 * status and a matching Android device; `mayConnect` also requires an active subscription.
 */
package app.valtezo.vpn

import org.json.JSONObject

internal object ProfileOwnership {
    fun belongsToGrant(
        profile: Profile,
        account: AccountSession,
        summary: JSONObject,
        allowUnbound: Boolean = false,
    ): Boolean {
        // Owner "a" with account "b" fails in every case; a null owner passes only when
        // `allowUnbound` is true.
        if (
            profile.ownerUserId != account.userId &&
            (!allowUnbound || profile.ownerUserId != null)
        ) return false
        if (profile.server != "https://vpn.example" || summary.optJSONObject("subscription") == null) {
            return false
        }
        val user = summary.optJSONObject("user") ?: return false
        // `blocked` defaults to true, so a summary without the flag is rejected.
        if (
            user.optString("id") != account.userId ||
            !user.optBoolean("verified") ||
            user.optBoolean("blocked", true)
        ) return false
        val devices = summary.optJSONArray("devices") ?: return false
        // `revoked` also defaults to true, so a device entry must state `revoked: false`
        // explicitly to match.
        return (0 until devices.length()).any { index ->
            val device = devices.optJSONObject(index) ?: return@any false
            device.optString("id") == profile.deviceId &&
                device.optString("kind") == "device" &&
                device.optString("platform") == "android" &&
                !device.optBoolean("revoked", true)
        }
    }

    fun mayConnect(profile: Profile, account: AccountSession, summary: JSONObject): Boolean =
        belongsToGrant(profile, account, summary) &&
            summary.optJSONObject("subscription")?.optBoolean("active") == true
}
