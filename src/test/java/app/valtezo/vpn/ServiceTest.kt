/*
 * Exercises the connection service, its notification actions and the two quick-settings tiles
 * against the stubbed core and host. Each test judges state by the controller's snapshot and by
 * the notification posted under VpnNotification.ID. The Before step installs the YouTube package
 * so that the YouTube mode finds its app. One test replaces the app's controller by reflection and
 * calls onStartCommand with a null intent, which plays out a sticky restart after the process has
 * died.
 */
package app.valtezo.vpn

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import libXray.LibXray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import valtezo.stubs.Host

class ServiceTest : AppTest() {
    @Before
    fun youtubeInstalled() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = ConnectionPolicy.YOUTUBE_PACKAGE })
    }

    /** Null while the core's stop takes down the notification that both services post under one id. */
    private fun notification(): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(VpnNotification.ID)

    /**
     * Reads the notification's content text (EXTRA_TEXT), which carries status lines such as VPN
     * подключён.
     */
    private fun title(notification: Notification?) = notification?.extras?.getString(Notification.EXTRA_TEXT)

    /**
     * Sends the PendingIntent of the first notification action with that title, and fails if no
     * notification is showing.
     */
    private fun press(label: String) = notification()!!.actions.first { it.title == label }.actionIntent.send()

    private fun connected(mode: VpnMode) = controller.snapshot.let { it.active && it.mode == mode }

    @Test
    fun notificationSwitchesToYoutubeAndDisconnects() {
        signedInPhone()
        app.startForegroundService(Intent(app, ConnectionService::class.java).setAction("app.valtezo.vpn.SELECT_ALL"))
        await { connected(VpnMode.ALL) && notification()?.extras?.getString(Notification.EXTRA_TITLE) == "Поток · Весь интернет" }
        press("YouTube")
        // Accepts either the interim switching text or an already finished switch, since the
        // switch may complete before a poll sees the interim notification.
        await { title(notification()) == "Переключаем режим…" || connected(VpnMode.YOUTUBE) }
        await { connected(VpnMode.YOUTUBE) && title(notification()) == "VPN подключён" }
        // In YouTube mode the core is expected to report no exit address, while after the restart
        // in whole-internet mode it reports the server host.
        assertEquals(null, LibXray.exitAddress())
        press("Отключить")
        // Disconnecting must also stop the connection service by itself and clear the
        // requested-connection flag.
        await { !controller.snapshot.up && shadowOf(Host.connection!!.get()).isStoppedBySelf }
        assertTrue(!controller.hasRequestedConnection)
    }

    @Test
    fun backgroundCommandWithoutAccountShowsRefusalAndConnectsNothing() {
        app.startForegroundService(Intent(app, ConnectionService::class.java).setAction("app.valtezo.vpn.SELECT_ALL"))
        // Without a signed-in account the command only posts the refusal as big text and never
        // starts connecting.
        await { notification()?.extras?.getCharSequence(Notification.EXTRA_BIG_TEXT) == "Откройте Поток и войдите в аккаунт" }
        assertTrue(!controller.snapshot.connecting && !controller.snapshot.up)
    }

    @Test
    fun restartWithoutIntentRestoresTheRequestedConnection() {
        signedInPhone()
        controller.connect(VpnMode.ALL)
        await { connected(VpnMode.ALL) }
        // The process dies with its core; Android starts a new one and restarts the sticky service.
        Host.stop()
        Host.start()
        // A fresh VpnController replaces the field, so nothing from the first connection survives
        // in memory and only persisted state can restore the mode.
        ValtezoApp::class.java.getDeclaredField("controller").apply { isAccessible = true }.set(app, VpnController(app))
        // A null intent is what Android passes when it restarts a sticky service.
        Robolectric.buildService(ConnectionService::class.java).create().get().onStartCommand(null, 0, 1)
        await { connected(VpnMode.ALL) }
        assertEquals("203.0.113.10", LibXray.exitAddress())
    }

    @Test
    fun mainTileConnectsAndDisconnects() {
        signedInPhone()
        val tile = Robolectric.buildService(ValtezoTileService::class.java).create().get()
        tile.onStartListening()
        tile.onClick()
        await { connected(VpnMode.ALL) && tile.qsTile.subtitle == "Подключён" }
        tile.onClick()
        await { !controller.snapshot.up && !controller.hasRequestedConnection && tile.qsTile.subtitle == "Отключён" }
    }

    @Test
    fun modeTileFlipsStoredModeWhenIdleAndSwitchesLiveConnection() {
        signedInPhone()
        val modeTile = Robolectric.buildService(ValtezoModeTileService::class.java).create().get()
        modeTile.onClick()
        assertEquals(VpnMode.YOUTUBE, ConnectionPreferences.mode(app))
        // While idle, the mode tile only flips the stored mode and opens no connection.
        assertTrue(!controller.snapshot.connecting && Host.connection == null)
        modeTile.onClick()
        assertEquals(VpnMode.ALL, ConnectionPreferences.mode(app))
        Robolectric.buildService(ValtezoTileService::class.java).create().get().onClick()
        await { connected(VpnMode.ALL) }
        // With a live connection, the same tap switches the running connection to YouTube.
        modeTile.onClick()
        await { connected(VpnMode.YOUTUBE) }
    }
}
