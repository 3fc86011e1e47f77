/*
 * Backs two Quick Settings tiles that share one controller: the main tile connects or disconnects,
 * and the mode tile flips between ALL and YOUTUBE. A click passes through an unlock step, a VPN
 * permission check and then a foreground-service command to ConnectionService, and any failure
 * falls back to opening MainActivity. The tile redraws from controller snapshots only while the
 * system is listening.
 */
package app.valtezo.vpn

import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.widget.Toast

/** Плитка включает и отключает Поток; плитка режима переключает режим подключения. */
open class ValtezoTileService : TileService() {
    protected open val modeTile = false
    /**
     * True only between onStartListening and onStopListening, and renderTile does nothing outside
     * that window.
     */
    private var listening = false
    protected val app: ValtezoApp get() = application as ValtezoApp
    /**
     * Kept as a single instance so that removeListener receives the same reference that
     * addListener got.
     */
    private val listener: (ConnectionSnapshot) -> Unit = { renderTile() }

    override fun onStartListening() {
        super.onStartListening()
        listening = true
        app.controller.addListener(listener)
        renderTile()
    }

    override fun onStopListening() {
        listening = false
        app.controller.removeListener(listener)
        super.onStopListening()
    }

    override fun onDestroy() {
        app.controller.removeListener(listener)
        super.onDestroy()
    }

    override fun onClick() {
        super.onClick()
        val busy = app.controller.snapshot.active ||
            app.controller.hasRequestedConnection
        // A busy main tile disconnects at once, without the unlock prompt. The mode tile never
        // disconnects.
        if (!modeTile && busy) {
            dispatch("app.valtezo.vpn.DISCONNECT")
            return
        }
        if (locked()) unlockAction { act() } else act()
    }

    protected open fun locked(): Boolean = isLocked()
    protected open fun unlockAction(action: () -> Unit) = unlockAndRun(action)

    private fun act() {
        // While the account is resetting, the tile opens the app instead of changing anything.
        if (app.accountIsolation!!.resetting) {
            openValtezo()
            return
        }
        val snapshot = app.controller.snapshot
        val busy = snapshot.active ||
            app.controller.hasRequestedConnection
        // The mode of a live connection takes precedence over the stored preference.
        val current = if (snapshot.active) snapshot.mode else ConnectionPreferences.mode(this)
        val next = if (modeTile) {
            // Example: a current mode of ALL gives YOUTUBE, and any other mode gives ALL.
            if (current == VpnMode.ALL) VpnMode.YOUTUBE else VpnMode.ALL
        } else {
            current
        }
        // Changing the mode while idle only stores it, with no permission check and no service
        // start.
        if (modeTile && !busy) {
            ConnectionPreferences.mode(this, next)
            renderTile()
            return
        }
        // prepare returns null only when VPN consent has already been granted; otherwise the app
        // is opened so the user can give consent.
        if (!permissionGranted()) {
            openValtezo()
            return
        }
        // Stored before dispatching. For example, pressing the mode tile while connected in ALL
        // stores YOUTUBE and sends SELECT_YOUTUBE.
        ConnectionPreferences.mode(this, next)
        dispatch(if (next == VpnMode.ALL) "app.valtezo.vpn.SELECT_ALL"
            else "app.valtezo.vpn.SELECT_YOUTUBE")
    }

    protected open fun permissionGranted(): Boolean = VpnService.prepare(this) == null

    private fun dispatch(command: String) {
        // startForegroundService can throw when the app is not allowed to start a foreground
        // service, and in that case the user is sent to the app.
        try {
            sendCommand(command)
        } catch (e: Exception) {
            Toast.makeText(
                this,
                    "Откройте Поток, чтобы продолжить подключение", Toast.LENGTH_SHORT,
            ).show()
            openValtezo()
        }
    }

    protected open fun sendCommand(command: String) {
        startForegroundService(Intent(this, ConnectionService::class.java).setAction(command))
    }

    protected open fun openValtezo() {
        val intent = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // From API 34, startActivityAndCollapse takes a PendingIntent, and openLegacy uses the
        // Intent overload on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val pending = PendingIntent.getActivity(
                this, 42, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            startActivityAndCollapse(pending)
            return
        }
        openLegacy(intent)
    }

    @Suppress("DEPRECATION")
    private fun openLegacy(intent: Intent) {
        startActivityAndCollapse(intent)
    }

    private fun renderTile() {
        if (!listening) return
        val tile = qsTile ?: return
        val snapshot = app.controller.snapshot
        val mode = if (snapshot.active) snapshot.mode else ConnectionPreferences.mode(this)
        val modeLabel = if (mode == VpnMode.ALL) "Весь интернет" else "YouTube"
        // The first match wins, in the order recovering, connecting, active, up, then a pending
        // request. For example, a snapshot that is up but not yet active shows "Проверка связи".
        val status = when {
            snapshot.recovering -> "Восстановление"
            snapshot.connecting -> "Подключение"
            snapshot.active -> "Подключён"
            snapshot.up -> "Проверка связи"
            app.controller.hasRequestedConnection -> "Ожидание восстановления"
            else -> "Отключён"
        }
        tile.label = if (modeTile) "Режим Потока" else "Поток"
        val engaged = snapshot.active || app.controller.hasRequestedConnection
        tile.state = if (engaged) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        // subtitle exists from API 29 and stateDescription from API 30, so older versions show
        // only the label, state and content description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tile.subtitle = if (modeTile) modeLabel else status
        }
        tile.contentDescription = if (modeTile) {
            "Режим $modeLabel. Нажмите, чтобы сменить"
        } else {
            "Поток: $status. Нажмите для включения или отключения"
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            tile.stateDescription = if (modeTile) modeLabel else status
        }
        tile.updateTile()
    }
}
