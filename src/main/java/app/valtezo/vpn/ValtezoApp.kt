/*
 * Sets up account isolation, the enrollment check and the VPN controller once per main process,
 * and skips all setup in the process whose name ends in ":xray". The enrollment check reads both
 * the isolation object and the gate, so it can pass only after onCreate has built the isolation. A
 * count of started activities calls the gate's beginVisit each time the app goes from no started
 * activity to one.
 */
package app.valtezo.vpn

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle

import java.io.File

/** В отдельном процессе xray ничего не инициализирует. */
class ValtezoApp : Application() {
    /**
     * Stays null in the ":xray" process, and controller stays uninitialized there, so reading
     * controller in that process throws.
     */
    var accountIsolation: AccountIsolation? = null
        private set
    lateinit var controller: VpnController
        private set
    val accountGate = AccountGate()
    /**
     * Admits an account only when isolation exists, accepts the generation and the gate permits
     * the account; a null isolation yields false.
     */
    val accountEnrollment =
        AccountEnrollment { account, generation ->
            accountIsolation?.valid(generation) == true && accountGate.permits(account)
        }

    override fun onCreate() {
        super.onCreate()
        if (isXrayProcess(this)) return
        accountIsolation = AccountIsolation(this)
        controller = VpnController(this)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            private var started = 0

            override fun onActivityStarted(activity: Activity) {
                if (started++ == 0) accountGate.beginVisit()
            }
            override fun onActivityStopped(activity: Activity) {
                // Floored at zero so that an unmatched stop cannot push the count below zero and
                // delay the next beginVisit.
                started = (started - 1).coerceAtLeast(0)
            }
            override fun onActivityCreated(activity: Activity, bundle: Bundle?) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    companion object {
        fun isXrayProcess(context: Context): Boolean {
            val process = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Application.getProcessName()
            } else try {
                // Below API 28, reads up to 256 bytes of the command line and keeps the text
                // before the first NUL; a failed read makes the method return false.
                File("/proc/self/cmdline").inputStream().use { input ->
                    val bytes = ByteArray(256)
                    val count = input.read(bytes)
                    if (count > 0) bytes.decodeToString(0, count).substringBefore('\u0000') else ""
                }
            } catch (e: Exception) {
                ""
            }
            return process == "${context.packageName}:xray"
        }
    }
}
