/*
 * Carries one plan's id, name, month count, device count and priceRub.
 */
package app.valtezo.vpn

data class AccountPlan(
    val id: String,
    val name: String,
    val months: Int,
    val devices: Int,
    val priceRub: Long,
)
