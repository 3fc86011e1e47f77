/*
 * Pairs a numeric payment method id with its text label.
 */
package app.valtezo.vpn

data class AccountPaymentMethod(val id: Int, val label: String)
