/*
 * Validates account input by throwing IllegalArgumentException with a user-facing message; email
 * also returns its normalized form, and pendingIdentity builds a prefixed key from a user id.
 */
package app.valtezo.vpn

import java.util.Locale

object AccountPolicy {
    /**
     * Trims and lowercases before checking, so surrounding spaces and capitals are accepted; the
     * regex needs exactly one @ with a dot after it and no whitespace, so a@b fails.
     */
    fun email(value: String) = value.trim().lowercase(Locale.ROOT).also {
        require(it.length <= 254 && it.matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$"))) {
            "Укажите адрес электронной почты"
        }
    }

    fun password(value: String) {
        require(value.length in 8..128) { "Пароль должен содержать от 8 до 128 символов" }
    }

    fun code(value: String) {
        require(value.matches(Regex("^[0-9]{6}$"))) { "Введите 6 цифр из письма" }
    }

    fun token(value: String) {
        require(value.length in 32..512 && value.none(Char::isISOControl)) { "Некорректная сессия аккаунта" }
    }

    fun pendingIdentity(userId: String): String {
        require(userId.length in 1..128) { "Некорректный аккаунт" }
        return "account:$userId"
    }

    /** A device is reusable only if it is the account's device on the expected server and not revoked. */
    fun canReuseDevice(
        id: String,
        server: String,
        accountDeviceId: String,
        revoked: Boolean,
        expectedServer: String,
    ) = id.isNotEmpty() && id == accountDeviceId && server == expectedServer && !revoked
}
