/*
 * Maps server addresses to a canonical origin. After normalization, the legacy origin, with or
 * without an explicit ":443" and in any letter case, becomes the current origin. pendingRecord
 * applies the same mapping to a record's server field.
 */
package app.valtezo.vpn

import org.json.JSONObject

object ServerMigration {
    const val LEGACY_ORIGIN = "https://relay-legacy.example"
    const val CURRENT_ORIGIN = "https://relay-current.example"

    fun origin(value: String): String = ConnectionPolicy.normalizeServer(value).let { normalized ->
        if (
            normalized.equals(LEGACY_ORIGIN, true) ||
            normalized.equals("$LEGACY_ORIGIN:443", true)
        ) CURRENT_ORIGIN else normalized
    }

    fun pendingRecord(raw: String): JSONObject = JSONObject(raw).apply {
        put("server", origin(getString("server")))
    }
}
