/*
 * Holds one validated support request and turns it into the JSON submission body.
 */
package app.valtezo.vpn

import org.json.JSONObject

data class SupportDraft(
    val requestId: String,
    val subject: String,
    val message: String,
) {
    /**
     * Adds fixed source and app-version fields to the three draft values.
     */
    fun body(): JSONObject =
        JSONObject()
            .put("requestId", requestId)
            .put("subject", subject)
            .put("message", message)
            .put("source", "android")
            .put("appVersion", "0.6.22")
}
