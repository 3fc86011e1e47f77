/*
 * End-to-end tests of the connection screen. They check that the menu opens every section, that
 * the power button connects in whole-internet mode and disconnects along with its notification,
 * and that VPN consent is asked first. They also switch to YouTube mode and back, end a YouTube
 * connection when its device is revoked, and keep YouTube connected as the clock moves on. Tests
 * that press power first sign in through AppTest and wait until the account gate permits.
 */
package app.valtezo.vpn

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.SystemClock
import java.time.Duration
import libXray.LibXray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowVpnService
import valtezo.stubs.Host
import valtezo.stubs.StubServer

class ConnectionTest : AppTest() {
    @Test
    fun launcherShowsConnectionScreenAndMenuOpensEverySection() {
        val main = launch(MainActivity::class.java)
        // A fresh host has no account, so the screen shows "Отключено" and the sign-in label.
        assertTrue(texts(main).containsAll(listOf("Поток", "Отключено", "Весь интернет", "YouTube", "Войти в аккаунт")))
        // The notification permission is requested while the screen is created.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(main).lastRequestedPermission.requestedPermissions.toList())
        click(main, "Меню")
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        val items = (0 until menu.menu.size()).map { menu.menu.getItem(it) }
        assertEquals(AppSection.entries.map { it.title }, items.map { it.title.toString() })
        // drop(1) skips the first entry, the connection section, which opens nothing. Each other
        // item must start AccountActivity on its own route.
        items.drop(1).zip(AppSection.entries.drop(1)).forEach { (item, section) ->
            shadowOf(menu).onMenuItemClickListener.onMenuItemClick(item)
            val opened = shadowOf(main).nextStartedActivity
            assertEquals(AccountActivity::class.java.name, opened.component!!.className)
            assertEquals(section, AppSection.fromRoute(opened.getStringExtra(AccountActivity.ROUTE)))
        }
    }

    @Test
    fun powerConnectsWholeInternetThroughXrayAndDisconnects() {
        signedInPhone()
        val main = launch(MainActivity::class.java)
        // As a user does, each test waits for the visit's account check before pressing power.
        await { app.accountGate.permits() }
        // single() fails unless exactly one PowerControl is on the screen.
        val power = main.window.decorView.let(::views).filterIsInstance<PowerControl>().single()
        power.performClick()
        shows(main, "Подключено · Весь интернет")
        assertTrue(controller.snapshot.active)
        // While connected in whole-internet mode, LibXray reports an exit address; after the
        // disconnect it reports none.
        assertEquals("203.0.113.10", LibXray.exitAddress())
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        await { notifications.getNotification(VpnNotification.ID)?.extras?.getString(Notification.EXTRA_TEXT) == "VPN подключён" }
        power.performClick()
        shows(main, "Отключено")
        await { notifications.getNotification(VpnNotification.ID) == null }
        assertNull(LibXray.exitAddress())
        // After the disconnect, neither the tunnel nor a pending request remains.
        assertTrue(!controller.snapshot.up && !controller.hasRequestedConnection)
    }

    @Test
    fun vpnConsentIsAskedBeforeTheFirstConnection() {
        signedInPhone()
        // A non-null prepare result makes the power button open the consent activity instead of
        // connecting.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.action.PREPARE"))
        val main = launch(MainActivity::class.java)
        await { app.accountGate.permits() }
        views(main.window.decorView).filterIsInstance<PowerControl>().single().performClick()
        val consent = shadowOf(main).nextStartedActivityForResult
        assertEquals("android.net.vpn.action.PREPARE", consent.intent.action)
        // Nothing starts connecting while consent is pending.
        assertTrue(!controller.snapshot.connecting)
        // The user allows it in Android's dialog.
        ShadowVpnService.setPrepareResult(null)
        // Delivers RESULT_OK to onActivityResult, which connects in the mode saved before the
        // consent activity opened.
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, null)
        shows(main, "Подключено · Весь интернет")
    }

    @Test
    fun youtubeCardConnectsThroughWireGuardAndSwitchesBack() {
        // Puts the package named by ConnectionPolicy.YOUTUBE_PACKAGE into the shadow package
        // manager before YouTube mode is used.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = ConnectionPolicy.YOUTUBE_PACKAGE })
        signedInPhone()
        val main = launch(MainActivity::class.java)
        await { app.accountGate.permits() }
        click(main, "Весь интернет")
        views(main.window.decorView).filterIsInstance<PowerControl>().single().performClick()
        shows(main, "Подключено · Весь интернет")
        // Index 1 is the YouTube card, the second card added to the modes row.
        views(main.window.decorView).filterIsInstance<ModeChoice>()[1].performClick()
        shows(main, "Подключено · YouTube")
        // Choosing the card stores the mode as well as reconnecting.
        assertEquals(VpnMode.YOUTUBE, ConnectionPreferences.mode(app))
        // YouTube mode leaves LibXray with no exit address.
        assertNull(LibXray.exitAddress())
        // Stopped in YouTube mode, the connection is off, not recovering, and connects again.
        views(main.window.decorView).filterIsInstance<PowerControl>().single().performClick()
        shows(main, "Отключено")
        assertTrue(!controller.snapshot.recovering)
        views(main.window.decorView).filterIsInstance<PowerControl>().single().performClick()
        shows(main, "Подключено · YouTube")
        // A YouTube connection that fails, here once the phone is removed from the account
        // elsewhere, ends off with its reason, not recovering.
        views(main.window.decorView).filterIsInstance<PowerControl>().single().performClick()
        shows(main, "Отключено")
        // Revokes every device on the stub server, so the next connection is refused.
        synchronized(StubServer) { StubServer.devices.forEach { it.revoked = true } }
        views(main.window.decorView).filterIsInstance<PowerControl>().single().performClick()
        shows(main, "Устройство не принадлежит действующей подписке аккаунта")
        shows(main, "Отключено")
        assertTrue(!controller.snapshot.recovering)
    }

    @Test
    fun youtubeStaysConnectedWhileItsPeerRekeys() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = ConnectionPolicy.YOUTUBE_PACKAGE })
        // The phone's wall clock moves with Robolectric's, as a device's does.
        val start = SystemClock.elapsedRealtime()
        // The phone's time is the wall clock plus the Robolectric time elapsed since the test
        // began.
        fun phoneTime() = System.currentTimeMillis() + SystemClock.elapsedRealtime() - start
        Host.stop()
        ValtezoApp::class.java.getDeclaredField("controller").apply { isAccessible = true }
            .set(app, object : VpnController(app) { override fun wallNow() = phoneTime() })
        signedInPhone()
        val main = launch(MainActivity::class.java)
        await { app.accountGate.permits() }
        views(main.window.decorView).filterIsInstance<ModeChoice>()[1].performClick()
        views(main.window.decorView).filterIsInstance<PowerControl>().single().performClick()
        shows(main, "Подключено · YouTube")
        // Four minutes pass on Robolectric's clock.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4))
        // A handshake from before the advance would be about 240,000 ms old. Passing therefore
        // needs a newer handshake, under 120,000 ms old, while the connection stays active.
        await { controller.snapshot.let { it.active && phoneTime() - it.handshake < 120_000 } }
        shows(main, "Подключено · YouTube")
    }
}
