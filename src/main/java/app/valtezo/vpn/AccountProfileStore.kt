/*
 * Declares storage for the profile, account session and per-server pending WireGuard keys, each
 * clearable separately or through clearAll.
 */
package app.valtezo.vpn

import com.wireguard.crypto.KeyPair

interface AccountProfileStore {
    fun load(): Profile?
    fun save(profile: Profile)
    fun clear()
    fun loadAccount(): AccountSession?
    fun saveAccount(value: AccountSession)
    fun clearAccount()
    fun pendingKeyFor(server: String, identity: String = ""): KeyPair
    fun clearAll()
}
