/*
 * Holds the server, the local private key and a one-time request key for setting up access. The
 * init block checks all three fields, so building one with bad input throws
 * IllegalArgumentException. create makes a fresh random token, and deserialize restores a saved
 * one. Both pass the server through ServerMigration.origin before the checks run.
 */
package app.valtezo.vpn

import java.security.SecureRandom
import java.util.Base64

import org.json.JSONObject

class BootstrapIdentity(
    val server: String,
    val privateKey: String,
    val token: String
) {
    init {
        // The server must already equal its normalized form; a value that normalization would
        // change is rejected.
        require(server == ConnectionPolicy.normalizeServer(server)) {
            "Некорректный адрес доступа"
        }
        require(
            try {
                // The key must be Base64 for exactly 32 bytes. Malformed Base64 throws, is caught
                // here and counts as a failure.
                Base64.getDecoder().decode(privateKey).size == 32
            } catch (e: Exception) {
                false
            }
        ) {
            "Некорректный локальный ключ"
        }
        // The token must be exactly 64 lowercase hex characters, which is what create produces
        // from 32 bytes.
        require(Regex("[0-9a-f]{64}").matches(token)) {
            "Некорректный ключ запроса доступа"
        }
    }

    fun serialize(): String = JSONObject()
        .put("server", server)
        .put("privateKey", privateKey)
        .put("token", token)
        .toString()

    companion object {
        fun create(server: String, privateKey: String): BootstrapIdentity {
            // Each random byte is masked with 255 before formatting, so a byte of -1 becomes "ff"
            // rather than a negative value, giving two characters per byte.
            val bytes = ByteArray(32)
            SecureRandom().nextBytes(bytes)
            return BootstrapIdentity(
                server = ServerMigration.origin(server),
                privateKey = privateKey,
                token = bytes.joinToString("") { "%02x".format(it.toInt() and 255) }
            )
        }

        fun deserialize(raw: String): BootstrapIdentity {
            val value = JSONObject(raw)
            return BootstrapIdentity(
                server = ServerMigration.origin(value.getString("server")),
                privateKey = value.getString("privateKey"),
                token = value.getString("token")
            )
        }
    }
}
