/*
 * Asks the system to pin one of two quick-settings tiles, and always ends by showing a toast with
 * either the outcome or instructions for adding the tile by hand.
 */
package app.valtezo.vpn

import android.app.Activity
import android.app.StatusBarManager
import android.content.ComponentName
import android.graphics.drawable.Icon
import android.os.Build
import android.widget.Toast

object QuickSettings {
    fun add(activity: Activity, mode: Boolean) {
        // requestAddTileService exists only from API 33. On older systems, or if the request
        // throws, control falls through to the manual-instructions toast at the end.
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                // The mode flag picks both the tile service class and its label. The callback runs
                // on the activity's main executor, so the toast is shown from the main thread.
                activity.getSystemService(StatusBarManager::class.java).requestAddTileService(
                    ComponentName(activity, if (mode) ValtezoModeTileService::class.java else ValtezoTileService::class.java),
                    if (mode) "Режим Потока" else "Поток",
                    Icon.createWithResource(activity, R.drawable.ic_valtezo_notification),
                    activity.mainExecutor
                ) { result ->
                    val text = when {
                        // Both "added" and "already added" count as success. Any other result,
                        // such as the user dismissing the prompt, gets the hint about editing the
                        // shade buttons.
                        result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED ||
                            result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED ->
                            "Плитка доступна в быстрых настройках"
                        else -> "Плитку можно добавить через редактирование кнопок шторки"
                    }
                    Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
                }
                // Returning here skips the fallback toast only when the request was issued without
                // throwing. The result toast comes later, from the callback.
                return
            } catch (_: Exception) {
            }
        }
        Toast.makeText(
            activity,
            "Разверните шторку → Изменить кнопки → добавьте «Поток» и «Режим Потока»",
            Toast.LENGTH_LONG,
        ).show()
    }
}
