/*
 * Holds one ticket after Support.ticket has validated it.
 */
package app.valtezo.vpn

data class SupportTicket(
    val id: String,
    val number: Long,
    val subject: String,
    val message: String,
    val status: String,
    val createdAt: String,
)
