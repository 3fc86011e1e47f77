/*
 * Priced offer to change the device count from fromDevices, valid until expiresAt.
 */
package app.valtezo.vpn

import org.json.JSONObject

data class DeviceUpgradeQuote(
    val devices: Int,
    val priceRub: Long,
    val expiresAt: String,
    val fromDevices: Int,
) {
    /**
     * Sends the quote's values back as expected fields in a JSON body.
     */
    fun request(): JSONObject = JSONObject()
        .put("devices", devices)
        .put("expectedPriceRub", priceRub)
        .put("expectedExpiresAt", expiresAt)
        .put("expectedFromDevices", fromDevices)
}
