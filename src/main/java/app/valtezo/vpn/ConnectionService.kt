/*
 * Foreground service behind the connection notification and the quick-settings tiles. Each start
 * enters the foreground with the controller's state; SELECT_ALL, SELECT_YOUTUBE and DISCONNECT go
 * through NotificationCommands, whose stop runs through VpnController.disconnect. Restarted by
 * Android without an intent, it restores the connection the user asked for. It stops once nothing
 * is requested or running.
 */
package app.valtezo.vpn

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder

class ConnectionService : Service() {
    private val controller: VpnController get() = (application as ValtezoApp).controller
    private val commands = NotificationCommands()
    /** Background commands still waiting for VpnController.authorizeBackgroundCommand. */
    private var authorizing = 0
    /** A refusal shown in the notification until the next command. */
    private var refusal: String? = null
    private val listener: (ConnectionSnapshot) -> Unit = { render(it); finishIfIdle() }

    override fun onCreate() {
        super.onCreate()
        controller.addListener(listener)
    }

    override fun onDestroy() {
        controller.removeListener(listener)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(VpnNotification.ID, notification(controller.snapshot))
        when (intent?.action) {
            null -> controller.restoreRequestedConnection()
            DISCONNECT -> { refusal = null; request(null) }
            SELECT_ALL -> select(VpnMode.ALL)
            SELECT_YOUTUBE -> select(VpnMode.YOUTUBE)
        }
        finishIfIdle()
        return START_STICKY
    }

    private fun select(mode: VpnMode) {
        refusal = null
        authorizing++
        controller.authorizeBackgroundCommand { message ->
            authorizing--
            if (message == null) request(mode) else refusal = message
            render(controller.snapshot)
            finishIfIdle()
        }
    }

    private fun request(mode: VpnMode?) {
        val snapshot = controller.snapshot
        val effect = commands.request(mode, snapshot.mode, snapshot.up || snapshot.connecting || snapshot.recovering)
        if (effect is NotificationCommands.Effect.Stop) {
            var generation = 0L
            controller.disconnect {
                val current = controller.snapshot
                val next = commands.stopped(
                    effect.operation,
                    clean = !current.up && current.error == null,
                    // A command from the app's screens moved the generation while the stop ran.
                    cancelled = controller.commandGeneration != generation,
                )
                if (next is NotificationCommands.Effect.Connect) controller.connect(next.mode)
                render(controller.snapshot)
                finishIfIdle()
            }
            generation = controller.commandGeneration
        }
        render(snapshot)
    }

    private fun notification(snapshot: ConnectionSnapshot) = VpnNotification.build(
        this,
        refusal?.let { snapshot.copy(error = it) } ?: snapshot,
        commands.switchingTo,
        commands.disconnecting,
    )

    private fun render(snapshot: ConnectionSnapshot) {
        getSystemService(NotificationManager::class.java).notify(VpnNotification.ID, notification(snapshot))
    }

    private fun finishIfIdle() {
        val snapshot = controller.snapshot
        if (authorizing > 0 || commands.stopping || snapshot.connecting || snapshot.up || snapshot.recovering ||
            controller.hasRequestedConnection
        ) return
        // A refusal or failure stays in the notification after the service leaves the foreground.
        val shown = refusal != null || snapshot.error != null
        stopForeground(if (shown) STOP_FOREGROUND_DETACH else STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    companion object {
        const val SELECT_ALL = "app.valtezo.vpn.SELECT_ALL"
        const val SELECT_YOUTUBE = "app.valtezo.vpn.SELECT_YOUTUBE"
        const val DISCONNECT = "app.valtezo.vpn.DISCONNECT"
    }
}
