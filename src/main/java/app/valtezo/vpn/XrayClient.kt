/*
 * Drives an XrayVpnService from a background thread, with every Android call and Messenger send
 * posted to the main looper. start posts a foreground-service start and a bind, then blocks on the
 * guard monitor until a reply, an error, a cancel or a 20 s deadline. Replies reach receiver and
 * replace the volatile State only when their session matches the current one, and every writer
 * notifies guard so that waiters re-check. A heartbeat re-queries every 2 s while a session
 * exists. stop waits for a stopped state for its session, then forgetConfirmedStoppedSession
 * unbinds, stops the service and clears all fields.
 */
package app.valtezo.vpn

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.DeadObjectException
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.os.SystemClock
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class XrayClient(private val context: Context) {
    /**
     * Immutable snapshot that is swapped as a whole under guard. retryable is set only on
     * link-loss paths, and it makes start throw IOException instead of IllegalStateException.
     */
    data class State(
        val session: String = "",
        val running: Boolean = false,
        val error: String? = null,
        val receivedAt: Long = 0L,
        val stopped: Boolean = false,
        val revoked: Boolean = false,
        val retryable: Boolean = false
    )

    /**
     * START is the intent action, and the numbers are Message.what codes exchanged with the
     * service.
     */
    companion object {
        const val START = "app.valtezo.vpn.XRAY_START"
        const val QUERY = 1
        const val STOP = 2
        const val STATE = 3
        const val STOP_OWN = 4
        const val OWN_STOPPED = 5
    }

    /**
     * remote, bound, connection and stoppingSession are changed only inside blocks posted here, so
     * they are not volatile.
     */
    private val main = Handler(Looper.getMainLooper())
    private val guard = Object()
    @Volatile private var state = State()
    /**
     * The current session id, where empty means idle. Replies and connection callbacks for any
     * other id are dropped.
     */
    @Volatile private var session = ""
    /**
     * Lets onServiceConnected send STOP instead of QUERY when the bind completes after stop was
     * already requested.
     */
    private var stoppingSession = ""
    private var remote: Messenger? = null
    private var bound = false
    private var connection: ServiceConnection? = null
    @Volatile private var serviceStarted = false
    @Volatile private var startFailure: Exception? = null
    /**
     * Re-posts itself every 2 s and ends once session is empty or the callback is removed.
     */
    private val heartbeat = object : Runnable {
        override fun run() {
            if (session.isEmpty()) return
            query()
            main.postDelayed(this, 2_000L)
        }
    }
    private val receiver = Messenger(
        Handler(Looper.getMainLooper()) { message ->
            if (message.what == STATE) {
                val data = message.data
                val reportedSession = data.getString("session").orEmpty()
                // A late reply from a previous session cannot overwrite the state of the current
                // one.
                if (reportedSession == session) synchronized(guard) {
                    // Replies never set retryable, so a reported error makes start throw
                    // IllegalStateException.
                    state = State(
                        session = reportedSession,
                        running = data.getBoolean("running"),
                        error = data.getString("error"),
                        receivedAt = SystemClock.uptimeMillis(),
                        stopped = data.getBoolean("stopped"),
                        revoked = data.getBoolean("revoked")
                    )
                    guard.notifyAll()
                }
            }
            true
        }
    )

    fun start(profile: Profile, mode: VpnMode, shouldContinue: () -> Boolean) {
        // The wait below relies on blocks posted to the main looper, so blocking that looper would
        // stall them.
        check(Looper.myLooper() != Looper.getMainLooper())
        check(session.isEmpty()) { "Полный VPN уже запускается" }
        val settings = profile.xraySettings()
        // Modes other than ALL need pooled settings, and the check runs before any state is
        // touched.
        if (mode != VpnMode.ALL && !settings.pooled) throw IllegalStateException("Пул YouTube ещё не готов")
        val requestedSession = UUID.randomUUID().toString()
        session = requestedSession
        serviceStarted = false
        startFailure = null
        // Resets state so a running flag left from an earlier session cannot end the wait.
        state = State(requestedSession)
        main.post {
            try {
                // Checked again on the main looper, because cancellation may arrive between
                // posting and running.
                if (!shouldContinue()) throw IllegalStateException("Подключение отменено")
                // Removing first keeps a single heartbeat chain even if an old one is still
                // queued.
                main.removeCallbacks(heartbeat)
                main.post(heartbeat)
                val intent = Intent(context, XrayVpnService::class.java)
                    .setAction(START)
                    .putExtra("client", receiver)
                    .putExtra("filterAds", mode == VpnMode.ALL && ConnectionPreferences.filterAds(context))
                    .putExtra("session", requestedSession)
                    .putExtra("mode", mode.name)
                    .putExtra("xray", settings.json().toString())
                // A null component means the service could not be found, which is reported as a
                // start failure.
                if (context.startForegroundService(intent) == null) {
                    throw IllegalStateException("VPN-служба недоступна")
                }
                serviceStarted = true
                val serviceConnection = connectionFor(requestedSession)
                connection = serviceConnection
                bound = context.bindService(
                    Intent(context, XrayVpnService::class.java),
                    serviceConnection,
                    Context.BIND_AUTO_CREATE
                )
                if (!bound) throw IllegalStateException("Не удалось связаться с VPN-процессом")
            } catch (error: Exception) {
                startFailure = error
                synchronized(guard) {
                    state = State(
                        session = requestedSession,
                        error = "Android не разрешил запуск VPN",
                        receivedAt = SystemClock.uptimeMillis(),
                        stopped = !serviceStarted
                    )
                    guard.notifyAll()
                }
            }
        }
        // Each pass posts a QUERY and waits at most 400 ms, so the 20 s deadline allows about 50
        // polls unless a notify wakes the loop earlier.
        val deadline = SystemClock.uptimeMillis() + 20_000L
        synchronized(guard) {
            while (!state.running && state.error == null &&
                shouldContinue() && SystemClock.uptimeMillis() < deadline
            ) {
                query()
                guard.wait(400L)
            }
        }
        if (!shouldContinue()) throw IllegalStateException("Подключение отменено")
        // A failure on the main looper is rethrown as the original exception, ahead of the generic
        // state error.
        startFailure?.let { throw it }
        if (state.running && state.session == requestedSession) return
        // For example, a link loss (error set, retryable true) gives IOException, and no reply at
        // all gives SocketTimeoutException.
        throw if (state.error == null) {
            SocketTimeoutException("VPN-процесс не ответил вовремя")
        } else if (state.retryable) {
            IOException(state.error)
        } else {
            IllegalStateException(state.error)
        }
    }

    fun snapshot() = state

    /**
     * When no binder is held yet, the safe call sends nothing and only the heartbeat or the wait
     * loop retries.
     */
    fun query() {
        main.post {
            try {
                remote?.send(
                    Message.obtain(null, QUERY).apply {
                        replyTo = receiver
                        data = Bundle().apply { putString("session", session) }
                    }
                )
            } catch (_: DeadObjectException) {
                synchronized(guard) {
                    state = State(
                        session = session,
                        error = "VPN-процесс остановлен",
                        receivedAt = SystemClock.uptimeMillis(),
                        stopped = true,
                        retryable = true
                    )
                    guard.notifyAll()
                }
            } catch (_: RemoteException) {
                synchronized(guard) {
                    state = State(
                        session = session,
                        error = "Связь с VPN потеряна",
                        receivedAt = SystemClock.uptimeMillis(),
                        stopped = state.stopped,
                        retryable = true
                    )
                    guard.notifyAll()
                }
            }
        }
    }

    fun stop() {
        check(Looper.myLooper() != Looper.getMainLooper())
        // Captured once so the wait below checks the same id even if session changes.
        val stoppedSession = session
        if (stoppedSession.isEmpty()) return
        val operationFinished = CountDownLatch(1)
        main.post {
            try {
                main.removeCallbacks(heartbeat)
                stoppingSession = stoppedSession
                // With no service started there is nothing to tell, so stop is confirmed locally.
                if (!serviceStarted) {
                    synchronized(guard) {
                        state = State(stoppedSession, stopped = true)
                        guard.notifyAll()
                    }
                } else {
                    sendStop(stoppedSession)
                }
            } finally {
                operationFinished.countDown()
            }
        }
        // The latch only proves the posted block ran; the stop confirmation is awaited separately
        // for up to 5 s.
        if (!operationFinished.await(2, TimeUnit.SECONDS)) {
            throw IllegalStateException("Не удалось подтвердить остановку VPN. Повторите отключение.")
        }
        val deadline = SystemClock.uptimeMillis() + 5_000L
        synchronized(guard) {
            // Succeeds only when the state belongs to this session and is marked stopped, whether
            // a reply, a dead binder or a lost connection set it.
            while ((state.session != stoppedSession || !state.stopped) &&
                SystemClock.uptimeMillis() < deadline
            ) {
                guard.wait(200L)
            }
        }
        if (state.session != stoppedSession || !state.stopped) {
            throw IllegalStateException(
                "Не удалось подтвердить остановку VPN. Повторите отключение или отключите Поток в настройках VPN Android."
            )
        }
        forgetConfirmedStoppedSession()
    }

    /**
     * Must run after a confirmed stop. It tears down the binding and clears every field so that
     * start can pass its session.isEmpty check again.
     */
    internal fun forgetConfirmedStoppedSession() {
        check(Looper.myLooper() != Looper.getMainLooper())
        val operationFinished = CountDownLatch(1)
        main.post {
            try {
                main.removeCallbacks(heartbeat)
                try {
                    // Teardown goes on even if stopService or unbindService throws.
                    context.stopService(Intent(context, XrayVpnService::class.java))
                } catch (_: Exception) {
                }
                if (bound) {
                    try {
                        connection?.let { context.unbindService(it) }
                    } catch (_: Exception) {
                    }
                    bound = false
                }
                connection = null
                remote = null
                stoppingSession = ""
                serviceStarted = false
                // Once session is empty, late replies and connection callbacks for the old id are
                // ignored, and the heartbeat stops.
                session = ""
                state = State()
            } finally {
                operationFinished.countDown()
            }
        }
        if (!operationFinished.await(2, TimeUnit.SECONDS)) {
            throw IllegalStateException("Android ещё завершает VPN-службу. Повторите отключение.")
        }
    }

    /**
     * Runs on the main looper. Sends a QUERY with replyTo before the STOP, both tagged with the
     * stopping session, and does nothing while remote is null.
     */
    private fun sendStop(stoppedSession: String) {
        try {
            remote?.send(
                Message.obtain(null, QUERY).apply {
                    replyTo = receiver
                    data = Bundle().apply { putString("session", stoppedSession) }
                }
            )
            remote?.send(
                Message.obtain(null, STOP).apply {
                    data = Bundle().apply { putString("session", stoppedSession) }
                }
            )
        } catch (_: DeadObjectException) {
            synchronized(guard) {
                state = State(stoppedSession, stopped = true)
                guard.notifyAll()
            }
        } catch (_: RemoteException) {
            // ServiceConnection.onServiceDisconnected также завершит ожидание.
        }
    }

    /**
     * Each binding captures its own session id, so callbacks from a binding left from an earlier
     * start change nothing.
     */
    private fun connectionFor(expectedSession: String) = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            if (session != expectedSession || service == null) return
            remote = Messenger(service)
            // If stop was requested before the binder arrived, the pending STOP is sent now
            // instead of a query.
            if (stoppingSession == expectedSession) sendStop(expectedSession) else query()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            lost(confirmedDead = true)
        }

        override fun onBindingDied(name: ComponentName?) {
            // Counts as dead only if the binder is known dead; when remote is null the comparison
            // is false, so stopped is not forced.
            lost(confirmedDead = remote?.binder?.isBinderAlive == false)
        }

        override fun onNullBinding(name: ComponentName?) {
            lost(confirmedDead = false)
        }

        private fun lost(confirmedDead: Boolean) {
            if (session != expectedSession) return
            remote = null
            synchronized(guard) {
                state = State(
                    session = session,
                    error = "Связь с VPN-процессом потеряна",
                    receivedAt = SystemClock.uptimeMillis(),
                    stopped = confirmedDead || state.stopped,
                    retryable = true
                )
                guard.notifyAll()
            }
        }
    }
}
