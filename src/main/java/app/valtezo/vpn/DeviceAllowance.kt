/*
 * Device slot counts for an account: maximum, used and remaining.
 */
package app.valtezo.vpn

data class DeviceAllowance(val maximum: Int, val used: Int, val remaining: Int)
