/*
 * Persists the user's request to keep the VPN connected so it can be resumed later, and blocks
 * that resumption once the user stops the VPN or access is revoked. A revision counter and a
 * stop-marker file work together. A caller takes a ticket and arms the store, which clears the
 * marker. Save then writes the request only if the ticket still matches and no stop has happened
 * since. Cancel bumps the revision and writes the marker, so any save already in flight fails.
 * Read returns the saved mode and lease only while the profile digest, boot count and ad-filter
 * setting all still match.
 */
package app.valtezo.vpn

import android.content.ContentResolver
import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

class ConnectionIntentStore(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = context.getSharedPreferences("valtezo_connection_lifecycle", Context.MODE_PRIVATE)
    private val resolver = context.contentResolver
    private val stopMarker = File(context.filesDir, "vpn-user-stopped")
    /**
     * Loaded once at construction; only cancel and save persist it back.
     */
    private var revision = prefs.getLong("revision", 0)

    @Synchronized
    fun ticket() = revision

    @Synchronized
    fun pending() = !stopMarker.exists() && prefs.contains("requested")

    @Synchronized
    fun arm() = revision.also {
        // Returns the current revision as the ticket; throws IllegalStateException if an existing
        // marker cannot be deleted.
        check(!stopMarker.exists() || stopMarker.delete()) { "Не удалось сохранить новое подключение" }
    }

    @Synchronized
    fun cancel() {
        // Incrementing before the marker is written means any earlier ticket no longer equals
        // revision, so a concurrent save fails its check.
        revision++
        stopMarker.writeText("stopped")
        check(prefs.edit().remove("requested").putLong("revision", revision).commit()) {
            "Не удалось сохранить отключение VPN"
        }
    }

    @Synchronized
    fun save(ticket: Long, profile: Profile, mode: VpnMode, lease: PoolAccessLease) {
        check(ticket == revision && !stopMarker.exists()) { "Подключение отменено" }
        val boot = Settings.Global.getInt(resolver, Settings.Global.BOOT_COUNT, -1)
        // Runs before the boot check, so a blank owner throws even where nothing would be saved.
        require(!profile.ownerUserId.isNullOrBlank())
        // Without a boot count nothing is saved, and read cannot match a stored value either.
        if (boot < 0) return
        val saved = JSONObject()
            .put("binding", binding(profile))
            .put("mode", mode.name)
            .put("boot", boot)
            .put("lease", lease.record())
            .put("filterAds", mode == VpnMode.ALL && ConnectionPreferences.filterAds(appContext))
        check(prefs.edit().putString("requested", saved.toString()).putLong("revision", revision).commit()) {
            "Не удалось сохранить состояние VPN"
        }
    }

    @Synchronized
    fun read(profile: Profile, wall: Long, elapsed: Long): Saved? = try {
        val saved = prefs.getString("requested", null)?.let(::JSONObject)
        // Any mismatch yields null, and a malformed JSON or missing key is caught below; a reboot
        // changes the boot count, so a request never survives it.
        if (stopMarker.exists() || saved == null || profile.ownerUserId.isNullOrBlank() ||
            saved.getString("binding") != binding(profile) ||
            saved.getInt("boot") != Settings.Global.getInt(resolver, Settings.Global.BOOT_COUNT, -1) ||
            saved.optBoolean("filterAds", false) != (saved.getString("mode") == VpnMode.ALL.name &&
                ConnectionPreferences.filterAds(appContext))
        ) null
        else Saved(
            VpnMode.valueOf(saved.getString("mode")),
            PoolAccessLease.restore(saved.getJSONObject("lease"), wall, elapsed)
        )
    } catch (_: Exception) {
        null
    }

    private fun binding(profile: Profile): String {
        val bytes = listOf(
            profile.ownerUserId,
            profile.server,
            profile.deviceId,
            profile.accessToken,
            profile.privateKey
        ).joinToString("\u0000").toByteArray()
        // Fields are joined with NUL separators, and null fields become the text "null"; the
        // digest is 64 lowercase hex characters.
        return MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }

    data class Saved(val mode: VpnMode, val lease: PoolAccessLease)

    companion object {
        fun markRevoked(context: Context) {
            // Callable without an instance; pending and read treat any existing marker as stopped,
            // whatever its text.
            File(context.filesDir, "vpn-user-stopped").writeText("revoked")
        }
    }
}
