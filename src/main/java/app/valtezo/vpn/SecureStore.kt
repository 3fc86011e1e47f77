/*
 * Keeps the profile, a pending key, a bootstrap identity and an account session encrypted in a
 * private preferences file. Each value is stored as a "name_iv" / "name_ciphertext" pair.
 * Encryption uses an AES-GCM key held in the Android Keystore and created on first use. Pending
 * and bootstrap records are tied to a server origin normalized by ServerMigration, and records
 * stored under an older origin form are rewritten on read.
 */
package app.valtezo.vpn

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class SecureStore(context: Context) : AccountProfileStore {
    private val prefs: SharedPreferences = context.getSharedPreferences("valtezo_encrypted", Context.MODE_PRIVATE)
    /**
     * All stored ciphertext depends on the key under this alias. Under a different alias, key()
     * would create a fresh key and existing entries would fail to decrypt.
     */
    private val alias = "valtezo-profile-aes-v1"

    /**
     * Returns the existing key, or generates one. Because randomized encryption is required, every
     * encryption uses an IV that the cipher generates itself.
     */
    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return generator.generateKey()
    }

    override fun save(profile: Profile) {
        writeEncrypted("profile", profile.serialize())
        // A saved profile makes the pending key and bootstrap identity obsolete. A failure while
        // removing them does not undo the profile write.
        try {
            prefs.edit()
                .remove("pending_iv")
                .remove("pending_ciphertext")
                .remove("bootstrap_iv")
                .remove("bootstrap_ciphertext")
                .commit()
        } catch (_: Exception) {
        }
    }

    private fun writeEncrypted(name: String, value: String) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed in. The cipher creates a fresh one, which is read back through cipher.iv
        // and stored beside the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val ciphertext = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        // commit is synchronous, so check throws IllegalStateException when the write is not
        // persisted.
        check(
            prefs.edit()
                .putString("${name}_iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
                .putString("${name}_ciphertext", Base64.encodeToString(ciphertext, Base64.NO_WRAP))
            .commit(),
        )
    }

    private fun readEncrypted(name: String): String? {
        // A missing ciphertext means nothing was saved and gives null. A ciphertext without its IV
        // is treated as corruption.
        val encoded = prefs.getString("${name}_ciphertext", null) ?: return null
        val iv = prefs.getString("${name}_iv", null) ?: error("Локальный профиль повреждён")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The 128-bit tag length matches what encryption produced. doFinal throws if the data or
        // the key no longer match.
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)))
        return cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP)).toString(Charsets.UTF_8)
    }

    override fun load(): Profile? {
        val decrypted = readEncrypted("profile") ?: return null
        val value = Profile.deserialize(decrypted)
        // If deserializing changed the server string, the normalized form is saved back. Failure
        // there is ignored, and the loaded value is still returned.
        if (JSONObject(decrypted).getString("server") != value.server) {
            try {
                writeEncrypted("profile", value.serialize())
            } catch (_: Exception) {
            }
        }
        return value
    }

    override fun pendingKeyFor(server: String, identity: String): KeyPair {
        // The stored key is reused only when both origin and identity match. A record without
        // identity reads as "" and so matches only an empty identity. A record under the legacy
        // origin is normalized, matched, and then rewritten with the current origin.
        val origin = ServerMigration.origin(server)
        readEncrypted("pending")?.let { raw ->
            val record = ServerMigration.pendingRecord(raw)
            if (record.getString("server") == origin && record.optString("identity") == identity) {
                val value = KeyPair(Key.fromBase64(record.getString("privateKey")))
                if (JSONObject(raw).getString("server") != origin) writeEncrypted("pending", record.toString())
                return value
            }
        }
        // No match: a new key pair replaces any previous pending record.
        return KeyPair().also {
            val record = JSONObject()
                .put("server", origin)
                .put("identity", identity)
                .put("privateKey", it.privateKey.toBase64())
            writeEncrypted("pending", record.toString())
        }
    }

    /**
     * Works like pendingKeyFor, but matches on server alone.
     */
    fun pendingBootstrapFor(server: String): BootstrapIdentity {
        val origin = ServerMigration.origin(server)
        readEncrypted("bootstrap")?.let { raw ->
            val value = BootstrapIdentity.deserialize(raw)
            if (value.server == origin) {
                if (JSONObject(raw).getString("server") != origin) writeEncrypted("bootstrap", value.serialize())
                return value
            }
        }
        val value = BootstrapIdentity.create(origin, KeyPair().privateKey.toBase64())
        writeEncrypted("bootstrap", value.serialize())
        return value
    }

    override fun saveAccount(value: AccountSession) {
        value.validate()
        writeEncrypted("account", value.serialize())
    }

    override fun loadAccount(): AccountSession? =
        readEncrypted("account")?.let(AccountSession::deserialize)

    override fun clearAccount() = check(
        prefs.edit()
            .remove("account_iv")
            .remove("account_ciphertext")
            .commit(),
    )

    /**
     * Leaves the account entries and the keystore key in place.
     */
    override fun clear() = check(
        prefs.edit()
            .remove("profile_iv")
            .remove("profile_ciphertext")
            .remove("pending_iv")
            .remove("pending_ciphertext")
            .remove("bootstrap_iv")
            .remove("bootstrap_ciphertext")
            .commit(),
    )

    override fun clearAll() {
        // Preferences are wiped first. If that fails, check throws before the key is deleted.
        check(prefs.edit().clear().commit()) { "Не удалось очистить хранилище Потока" }
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (store.containsAlias(alias)) store.deleteEntry(alias)
    }
}
