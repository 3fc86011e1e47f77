/*
 * The harness that plays the OS around the app under Robolectric, as Android would: it starts the
 * stub server, installs the keystore stand-in, sets the boot count, gives the VPN consent, hosts
 * XrayVpnService as the ":xray" process with its binding, starts the services whose start
 * Robolectric recorded, and idles the main looper while the app works.
 */
package valtezo.stubs

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import app.valtezo.vpn.ConnectionService
import app.valtezo.vpn.Updates
import app.valtezo.vpn.ValtezoApp
import app.valtezo.vpn.VpnController
import app.valtezo.vpn.XrayVpnService
import java.time.Duration
import java.util.concurrent.ExecutorService
import libXray.LibXray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowVpnService

object Host {
    val app: ValtezoApp get() = RuntimeEnvironment.getApplication() as ValtezoApp
    var xray: XrayVpnService? = null
        private set
    var connection: ServiceController<ConnectionService>? = null
        private set
    private var startId = 0

    fun start() {
        // A new process: no core left running, no update singleton of an earlier one.
        LibXray.invoke(JSONObject().put("method", "stopXray").toString())
        Updates::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        StubServer.start()
        AndroidKeyStoreProvider.install()
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 1)
        // A phone has been up a while when the app runs; Robolectric's clock starts near zero.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10))
        ShadowVpnService.setPrepareResult(null)
        ShadowApplication.setProcessName("${app.packageName}:xray")
        val service = Robolectric.buildService(XrayVpnService::class.java).create().get()
        ShadowApplication.setProcessName(app.packageName)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, XrayVpnService::class.java), service.onBind(Intent()))
        xray = service
        connection = null
    }

    /** Ends the process's controller, as Android ends a process: its worker stops. */
    fun stop() {
        (VpnController::class.java.getDeclaredField("worker").apply { isAccessible = true }.get(app.controller) as ExecutorService).shutdownNow()
    }

    /** Idles the main looper and starts recorded services until condition holds. */
    fun idleUntil(timeoutMillis: Long = 30_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            runServices()
            if (condition()) return
            if (System.currentTimeMillis() > deadline) throw AssertionError("Timed out waiting for the app")
            Thread.sleep(10)
        }
    }

    private fun runServices() {
        val shadow = shadowOf(app)
        while (true) {
            val stopped = shadow.nextStoppedService ?: break
            if (stopped.component?.className == ConnectionService::class.java.name) {
                connection?.destroy()
                connection = null
            }
        }
        while (true) {
            val intent = shadow.nextStartedService ?: break
            when (intent.component?.className) {
                // Robolectric lists bindService's intents among the started ones; the app binds
                // XrayVpnService with an intent that names no action and starts it with one.
                XrayVpnService::class.java.name -> if (intent.action != null) xray!!.onStartCommand(intent, 0, ++startId)
                ConnectionService::class.java.name -> {
                    connection?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let { it.destroy(); connection = null }
                    val controller = connection ?: Robolectric.buildService(ConnectionService::class.java, intent).create()
                    connection = controller
                    controller.get().onStartCommand(intent, 0, ++startId)
                }
            }
        }
    }
}
