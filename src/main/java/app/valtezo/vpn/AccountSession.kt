/*
 * Builds, checks and stores the signed-in account session. A session comes either from a server
 * JSON response or from its own saved string. Both paths run validate before returning, so every
 * session built through them has passed the checks.
 */
package app.valtezo.vpn

import org.json.JSONObject

data class AccountSession(
    val token: String,
    val userId: String,
    val email: String
) {
    /**
     * Throws if a check fails; a userId of length 0 or over 128 fails the require with
     * IllegalArgumentException.
     */
    fun validate() {
        AccountPolicy.token(token)
        AccountPolicy.email(email)
        require(userId.length in 1..128) { "Некорректный аккаунт" }
    }

    /**
     * Writes flat keys token, userId and email. Only deserialize reads this layout back.
     */
    fun serialize(): String = JSONObject()
        .put("token", token)
        .put("userId", userId)
        .put("email", email)
        .toString()

    companion object {
        // Reads the response shape, with accessToken at the top and id and email nested under
        // user; any missing key throws JSONException from getString.
        fun fromResponse(value: JSONObject): AccountSession {
            val user = value.getJSONObject("user")
            return AccountSession(
                token = value.getString("accessToken"),
                userId = user.getString("id"),
                email = user.getString("email")
            ).apply { validate() }
        }

        // Accepts only the flat layout written by serialize, not a server response.
        fun deserialize(raw: String): AccountSession {
            val value = JSONObject(raw)
            return AccountSession(
                token = value.getString("token"),
                userId = value.getString("userId"),
                email = value.getString("email")
            ).apply { validate() }
        }
    }
}
