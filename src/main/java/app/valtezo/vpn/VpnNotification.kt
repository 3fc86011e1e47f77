/*
 * Builds the ongoing notification shown while the VPN service runs. It turns a ConnectionSnapshot,
 * plus an optional pending mode switch or disconnect, into two views: a collapsed one with the
 * mode and status, and an expanded one with a longer explanation. Each call to build re-creates
 * the channel first, so callers never need to call ensureChannel separately. Every notification
 * opens MainActivity when tapped. It also has three buttons, and each one starts ConnectionService
 * with a fixed action string.
 */
package app.valtezo.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build

object VpnNotification {
    const val CHANNEL = "valtezo_connection"
    const val ID = 1101

    /**
     * Creating a channel whose id already exists does not create a second one, so calling this on
     * every build is harmless. Low importance shows the notification without sound.
     */
    fun ensureChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL,
            "VPN-подключение",
            NotificationManager.IMPORTANCE_LOW
        )
        context.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(channel)
    }

    fun build(
        context: Context,
        state: ConnectionSnapshot,
        switchingTo: VpnMode? = null,
        disconnecting: Boolean = false
    ): Notification {
        ensureChannel(context)
        // A pending switch labels the target mode, not the current one. For example, if state.mode
        // is ALL and switchingTo is YOUTUBE, the label reads "Только YouTube".
        val targetMode = switchingTo ?: state.mode
        val modeLabel = if (targetMode == VpnMode.ALL) {
            "Весь интернет"
        } else {
            "Только YouTube"
        }
        // Branch order sets priority: disconnecting beats an error, and an error beats a mode
        // switch. Active (the controller's confirmed state) is tested before up, so up alone reads
        // as still checking.
        val title = when {
            disconnecting -> "Отключаем VPN…"
            state.error != null -> "Не удалось выполнить действие"
            switchingTo != null -> "Переключаем режим…"
            state.connecting -> "Подключаемся…"
            state.recovering -> "Восстанавливаем связь…"
            state.active -> "VPN подключён"
            state.up -> "Проверяем связь с сервером…"
            else -> "VPN отключён"
        }
        // The branches follow the same order as the title, so the title and the body always
        // describe the same case. In the error case the body is the error text itself.
        val content = when {
            disconnecting ->
                "Останавливаем VPN и возвращаем обычное подключение."
            state.error != null ->
                state.error
            switchingTo != null ->
                "Останавливаем прежнее подключение и включаем «$modeLabel»."
            state.connecting ->
                "Режим: $modeLabel. Подключение можно отменить кнопкой «Отключить»."
            state.recovering ->
                if (state.up) {
                    "Поток проверяет сеть и восстанавливает связь. VPN-интерфейс остаётся включён; отключить его можно кнопкой ниже."
                } else {
                    "Поток повторяет подключение. Дождитесь статуса «VPN подключён»; восстановление можно отменить кнопкой ниже."
                }
            // switchingTo is null by this branch, so targetMode equals state.mode.
            state.up && targetMode == VpnMode.YOUTUBE ->
                "Через VPN работает приложение YouTube. Остальные приложения подключаются напрямую."
            state.up ->
                "Режим: Весь интернет. Выберите другой режим или отключите VPN кнопками ниже."
            else ->
                "Выберите режим подключения кнопками ниже."
        }
        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds instead
        // of piling up new ones. The immutable flag stops whoever fires it from changing the
        // intent.
        val open = PendingIntent.getActivity(
            context,
            1,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The collapsed view puts the mode in the title and the status in the text. The expanded
        // view uses the status as its title and shows the longer content.
        val builder = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_valtezo_notification)
            .setContentTitle("Поток · $modeLabel")
            .setContentText(title)
            .setStyle(
                Notification.BigTextStyle()
                    .setBigContentTitle("Поток · $title")
                    .bigText(content)
            )
            .setContentIntent(open)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setColor(Color.rgb(0x91, 0xFF, 0x55))
            .setShowWhen(false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
        // FOREGROUND_SERVICE_IMMEDIATE exists only from Android 12. It asks the system to show the
        // notification at once instead of deferring it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
        }
        // All three buttons are added in every state, including while connecting or after an
        // error.
        return builder
            .addAction(buildAction(
                context,
                "Весь интернет",
                "app.valtezo.vpn.SELECT_ALL",
                21
            ))
            .addAction(buildAction(
                context,
                "YouTube",
                "app.valtezo.vpn.SELECT_YOUTUBE",
                22
            ))
            .addAction(buildAction(
                context,
                "Отключить",
                "app.valtezo.vpn.DISCONNECT",
                23
            ))
            .build()
    }

    private fun buildAction(
        context: Context,
        label: String,
        action: String,
        requestCode: Int
    ): Notification.Action {
        val intent = Intent(context, ConnectionService::class.java).setAction(action)
        // getForegroundService starts the service as a foreground service, so ConnectionService
        // must call startForeground promptly after receiving any of these actions.
        val pending = PendingIntent.getForegroundService(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // With a null icon the button is shown as text only.
        return Notification.Action.Builder(null, label, pending).build()
    }
}
