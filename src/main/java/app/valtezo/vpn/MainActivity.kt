/*
 * The launcher: the connection screen (AppSection.CONNECTION), built in code. The power button
 * connects in the stored mode after Android's VPN consent and disconnects a connection that is
 * starting, up or recovering; the two mode cards choose the mode. Sign-in and adding this phone
 * live in AccountActivity, as do the other sections of the menu.
 */
package app.valtezo.vpn

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class MainActivity : Activity() {
    /**
     * Read on every use; the cast requires the process's Application object to be a ValtezoApp.
     */
    private val app: ValtezoApp get() = application as ValtezoApp
    private val controller: VpnController get() = app.controller
    private lateinit var power: PowerControl
    private lateinit var status: TextView
    private lateinit var error: TextView
    private lateinit var account: Button
    private lateinit var all: ModeChoice
    private lateinit var youtube: ModeChoice
    /**
     * True while an account check started by this screen is running. It is passed to
     * restoreAccount as busy, and while it is set the account button reads "Проверяем аккаунт…".
     */
    private var restoring = false
    /**
     * The message from the last account check. render shows it under the status only when the
     * snapshot carries no error of its own.
     */
    private var accountError: String? = null
    /**
     * Holds the mode for the connection made after the VPN consent activity returns, because
     * onActivityResult receives no mode.
     */
    private var consentMode = VpnMode.ALL
    /**
     * Kept as one instance so that removeListener in onStop gets the same object that addListener
     * got in onStart; a fresh lambda would be a different object.
     */
    private val listener: (ConnectionSnapshot) -> Unit = { render(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val menu = ValtezoUi.button(this, "Меню")
        menu.setOnClickListener {
            // Choosing the connection section does nothing, since this screen is that section; any
            // other section opens AccountActivity on its route.
            AppNavigation.show(this, menu, AppSection.CONNECTION) { section ->
                if (section != AppSection.CONNECTION) openAccount(section)
            }
        }
        val header = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(ValtezoMark(this@MainActivity), LinearLayout.LayoutParams(dp(40), dp(40)))
            addView(
                ValtezoUi.text(this@MainActivity, "Поток", 22f, bold = true),
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = dp(12) },
            )
            addView(menu)
        }
        power = PowerControl(this).apply { setOnClickListener { toggle() } }
        status = ValtezoUi.text(this, "", 18f, bold = true).apply { gravity = Gravity.CENTER }
        error = ValtezoUi.text(this, "", 13f, ValtezoUi.warning).apply { gravity = Gravity.CENTER }
        all = ModeChoice(this, "Весь интернет", "Все приложения через VPN", false).apply {
            setOnClickListener { choose(VpnMode.ALL) }
        }
        youtube = ModeChoice(this, "YouTube", "Только приложение YouTube", true).apply {
            setOnClickListener { choose(VpnMode.YOUTUBE) }
        }
        account = ValtezoUi.button(this, "", primary = true).apply {
            // A permitted account opens the devices section; otherwise the route is null and
            // AccountActivity opens without a section.
            setOnClickListener { openAccount(if (app.accountGate.permits()) AppSection.DEVICES else null) }
        }
        val modes = LinearLayout(this).apply {
            addView(all, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginEnd = dp(6) })
            addView(youtube, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = dp(6) })
        }
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), dp(20))
            addView(header)
            addView(power, LinearLayout.LayoutParams(MATCH_PARENT, dp(260)).apply { topMargin = dp(24) })
            addView(status, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(12) })
            addView(error, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) })
            addView(modes, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(24) })
            addView(account, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(20) })
        }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(ValtezoUi.ink)
            addView(column)
        })
        // From API 33 the connection notification and its buttons show only with this permission.
        // It is asked once, when the screen opens; a refusal changes nothing else.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && savedInstanceState == null &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // The result of this request is not handled here; NOTIFICATIONS only tags the request.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFICATIONS)
        }
    }

    override fun onStart() {
        super.onStart()
        // Updates arrive only between onStart and onStop, so a hidden screen is not re-rendered.
        controller.addListener(listener)
    }

    override fun onResume() {
        super.onResume()
        // Renders the current snapshot at once, so the screen is correct before any listener call
        // arrives.
        render(controller.snapshot)
        // Queued behind the stored profile's load, so the account line shows it once read.
        controller.checkConnection { render(controller.snapshot) }
        // The current restoring flag is passed as busy, so the account gate can decline to start a
        // second check while one is still running.
        val started = restoreAccount(this, restoring) { message ->
            restoring = false
            accountError = message
            render(controller.snapshot)
            // Updates check only for a permitted account, which this visit has just confirmed.
            if (message == null) Updates.get(this).onResume(this)
        }
        // Set only when a check actually started; the callback clears it again.
        if (started) restoring = true
        // Runs on every resume, whether or not an account check was started.
        Updates.get(this).onResume(this)
    }

    override fun onPause() {
        Updates.get(this).onPause()
        super.onPause()
    }

    override fun onStop() {
        controller.removeListener(listener)
        super.onStop()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK connects, in the mode saved before the consent activity opened. A refusal
        // leaves the connection off.
        if (requestCode == VPN_CONSENT && resultCode == RESULT_OK) controller.connect(consentMode)
    }

    private fun toggle() {
        val snapshot = controller.snapshot
        // Any of these states counts as on, including a requested connection the snapshot does not
        // show. For example, while the status reads "Ожидание восстановления", a press
        // disconnects.
        if (snapshot.connecting || snapshot.up || snapshot.recovering || controller.hasRequestedConnection) {
            controller.disconnect()
        } else if (!app.accountGate.permits()) {
            openAccount(null)
        } else {
            // Connects in the mode stored by the mode cards, not in the mode of the last snapshot.
            connect(ConnectionPreferences.mode(this))
        }
    }

    private fun connect(mode: VpnMode) {
        // Android's VpnService.prepare returns null when consent was already given; otherwise it
        // returns the intent for the system consent activity.
        val consent = VpnService.prepare(this)
        if (consent == null) {
            controller.connect(mode)
            return
        }
        consentMode = mode
        // The account gate is told before the system consent activity takes the foreground.
        app.accountGate.allowSystemReturn()
        @Suppress("DEPRECATION")
        startActivityForResult(consent, VPN_CONSENT)
    }

    private fun choose(mode: VpnMode) {
        // The choice is stored first, so render and a later connect read the new mode.
        ConnectionPreferences.mode(this, mode)
        val snapshot = controller.snapshot
        // Reconnects only when a connection is starting, up or recovering in another mode. For
        // example, up in ALL, choosing YOUTUBE disconnects and then connects in YOUTUBE from the
        // callback; choosing the mode already running only stores and renders.
        if ((snapshot.up || snapshot.connecting || snapshot.recovering) && snapshot.mode != mode) {
            controller.disconnect { connect(mode) }
        }
        // Renders the snapshot read before any disconnect began; the listener delivers the later
        // states.
        render(snapshot)
    }

    private fun openAccount(section: AppSection?) {
        // A null section still puts the ROUTE extra, with a null value.
        startActivity(Intent(this, AccountActivity::class.java).putExtra(AccountActivity.ROUTE, section?.route))
    }

    private fun render(snapshot: ConnectionSnapshot) {
        val busy = snapshot.connecting || snapshot.up || snapshot.recovering
        power.connecting = snapshot.connecting || snapshot.recovering
        power.connected = snapshot.active
        power.contentDescription = if (busy) "Отключить VPN" else "Подключить VPN"
        // While busy, the cards show the running mode; otherwise they show the stored preference.
        val mode = if (busy) snapshot.mode else ConnectionPreferences.mode(this)
        all.chosen = mode == VpnMode.ALL
        youtube.chosen = mode == VpnMode.YOUTUBE
        // The order of the branches decides overlapping flags. An up but not yet active tunnel
        // shows "Проверка связи…", and recovering wins over active.
        status.text = when {
            snapshot.connecting -> "Подключение…"
            snapshot.recovering -> "Восстановление связи…"
            snapshot.active -> if (snapshot.mode == VpnMode.ALL) "Подключено · Весь интернет" else "Подключено · YouTube"
            snapshot.up -> "Проверка связи…"
            controller.hasRequestedConnection -> "Ожидание восстановления"
            else -> "Отключено"
        }
        // A connection error takes precedence over the account message.
        val message = snapshot.error ?: accountError
        error.text = message.orEmpty()
        error.visibility = if (message == null) View.GONE else View.VISIBLE
        account.text = when {
            restoring -> "Проверяем аккаунт…"
            !app.accountGate.permits() -> "Войти в аккаунт"
            else -> "Добавить этот телефон"
        }
        // Hidden only once the account is permitted and a profile exists; the text above is still
        // set while the button is hidden.
        account.visibility = if (app.accountGate.permits() && controller.profile != null) View.GONE else View.VISIBLE
    }

    private fun dp(value: Int) = ValtezoUi.dp(this, value)

    companion object {
        // Request code that tells the consent result apart in onActivityResult.
        private const val VPN_CONSENT = 7
        private const val NOTIFICATIONS = 8

        /**
         * When AccountGate asks for it, checks the saved session with the server ("me") and hands
         * it to VpnController.adoptAccount; done gets null or the message. False when nothing
         * was started.
         */
        fun restoreAccount(activity: Activity, busy: Boolean, done: (String?) -> Unit): Boolean {
            val app = activity.application as ValtezoApp
            // Any failure while reading the store is treated as no saved account.
            val saved = try { SecureStore(activity).loadAccount() } catch (_: Exception) { null }
            // The gate decides from three flags: whether a session is saved, whether a check is
            // running, and whether entry validation is needed. When it declines, no thread starts.
            if (!AccountGate.shouldRestoreOnResume(saved != null, busy, app.accountGate.needsEntryValidation)) return false
            // The ticket is taken on the calling thread, before the network request.
            val ticket = app.accountIsolation!!.ticket()
            Thread {
                try {
                    // The blocking "me" request runs on this background thread; its response goes,
                    // with the ticket and done, to adoptAccount.
                    app.controller.adoptAccount(saved!!, AccountApi.request("me", session = saved), ticket, done)
                } catch (error: Exception) {
                    activity.runOnUiThread {
                        // An IllegalStateException's message is shown as it is. Every other
                        // failure, including ControlHttpException (an IOException), gets the
                        // generic connectivity message.
                        done((error as? IllegalStateException)?.message ?: "Не удалось проверить аккаунт. Проверьте интернет.")
                    }
                }
            }.start()
            return true
        }
    }
}
