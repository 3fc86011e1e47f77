/*
 * An error from an account request that keeps the numeric status with its message.
 */
package app.valtezo.vpn

class AccountRequestException(
    val status: Int,
    message: String
) : IllegalStateException(message)
