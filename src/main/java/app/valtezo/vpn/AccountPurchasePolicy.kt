/*
 * Holds the purchase and renewal figures for one account, including the device count, renewal
 * terms and device upgrade quotes.
 */
package app.valtezo.vpn

data class AccountPurchasePolicy(
    val minimumDevices: Int,
    val currentDevices: Int,
    val renewalMonths: Int,
    val renewalDevicesOnly: Boolean,
    val renewalDevices: Int,
    val deviceUpgrades: List<DeviceUpgradeQuote>
)
