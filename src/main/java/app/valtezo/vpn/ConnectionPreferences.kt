/*
 * Reads and writes the user's mode and ad-filter choices in one private preferences file; writes
 * use apply, so they finish asynchronously.
 */
package app.valtezo.vpn

import android.content.Context

object ConnectionPreferences {
    /**
     * A missing or unknown stored name falls back to ALL.
     */
    fun mode(context: Context) = try {
        VpnMode.valueOf(
            context.getSharedPreferences("valtezo_controls", Context.MODE_PRIVATE)
                .getString("mode", VpnMode.ALL.name)!!
        )
    } catch (_: Exception) {
        VpnMode.ALL
    }

    fun mode(context: Context, value: VpnMode) {
        context.getSharedPreferences("valtezo_controls", Context.MODE_PRIVATE)
            .edit().putString("mode", value.name).apply()
    }

    /**
     * Defaults to false.
     */
    fun filterAds(context: Context) =
        context.getSharedPreferences("valtezo_controls", Context.MODE_PRIVATE)
            .getBoolean("filter_ads", false)

    fun filterAds(context: Context, value: Boolean) {
        context.getSharedPreferences("valtezo_controls", Context.MODE_PRIVATE)
            .edit().putBoolean("filter_ads", value).apply()
    }
}
