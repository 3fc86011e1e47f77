/*
 * Runs the app's VPN connection on one background worker thread. It loads the stored device
 * profile, adopts account sessions, activates devices, and starts either an Xray transport or a
 * GoBackend WireGuard tunnel for a chosen VpnMode. Each command takes an atomic generation and an
 * isolation ticket, and worker steps re-check both after every slow call, so a newer command or an
 * account reset makes older work abort. State leaves only through publish, which stores a raw
 * ConnectionSnapshot and posts it to listeners on the main thread. A poll every two seconds
 * refreshes access, checks transport health, and then recovers or fails the connection.
 */
package app.valtezo.vpn

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.crypto.KeyPair
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.Proxy
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException
import org.json.JSONObject

/**
 * Network, clock and transport calls sit behind protected open methods, so a subclass can replace
 * them without touching the generation and ticket logic. The isolation default uses !! and throws
 * NullPointerException if the application has not set accountIsolation yet.
 */
open class VpnController(
    private val context: Context,
    private val store: AccountProfileStore = SecureStore(context),
    private val isolation: AccountIsolation = (context.applicationContext as ValtezoApp).accountIsolation!!,
) {
    /**
     * Work is queued here one task at a time in submission order. This serialises commands with
     * the periodic poll. Most transport flags and timestamps below are written only from this
     * thread.
     */
    private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Lazy, so GoBackend is built only when the WireGuard path or stopTransports first touches it.
     */
    private val backend: GoBackend by lazy { GoBackend(context.applicationContext) }
    private val xray = XrayClient(context.applicationContext)
    /**
     * A copy-on-write list lets callers add or remove listeners while publish is iterating on the
     * main thread.
     */
    private val listeners = CopyOnWriteArrayList<(ConnectionSnapshot) -> Unit>()
    /**
     * Any command that should supersede earlier work increments this counter. Worker steps compare
     * it with the value they captured, and stop when it has moved on.
     */
    private val generation = AtomicLong()
    private val connectionIntent = ConnectionIntentStore(context)
    /**
     * This is the ticket that later connectionIntent.save calls write under. It is replaced by the
     * armed ticket in connect or the restored ticket in restoreRequestedConnection.
     */
    private var intentTicket = connectionIntent.ticket()
    private val continuity = VpnContinuity()
    /**
     * The elapsed-minus-uptime baseline used for sleep detection. The value -1 means no baseline
     * yet, and poll skips the sleep check until it has stored one.
     */
    private var sleepOffset = -1L
    /**
     * Guarded by the object lock. It is read and set inside the synchronized resetLocalAccount and
     * cleared inside synchronized(this) on the main thread.
     */
    private var resetInProgress = false
    private val resetCallbacks = CopyOnWriteArrayList<(String?) -> Unit>()

    /**
     * Last value passed to publish, unfiltered. Readers should use snapshot, which may report a
     * stale verified tunnel as inactive.
     */
    @Volatile private var rawSnapshot = ConnectionSnapshot()

    @Volatile
    var profile: Profile? = null
        private set
    /**
     * Set when loading the store throws. adoptAccount then refuses to keep the store for a pending
     * account, because the profile may exist but be unreadable.
     */
    private var profileReadFailed = false

    @Volatile
    private var requested: Requested? = null
    /**
     * True while a connection is wanted, either in memory or as a pending persisted intent.
     */
    internal val hasRequestedConnection: Boolean
        get() = requested != null || connectionIntent.pending()
    internal val commandGeneration: Long
        get() = generation.get()

    private val accountGate: AccountGate
        get() = (context.applicationContext as ValtezoApp).accountGate

    /**
     * This is the single Tunnel handed to GoBackend. When the backend reports DOWN in YOUTUBE
     * mode, the published state drops to not up. It stays marked recovering only while a request
     * is still standing.
     */
    private val tunnel = object : Tunnel {
        override fun getName() = "valtezo"
        override fun onStateChange(newState: Tunnel.State) {
            if (newState == Tunnel.State.DOWN && snapshot.mode == VpnMode.YOUTUBE) {
                publish(snapshot.copy(connecting = false, up = false, active = false, recovering = requested != null))
            }
        }
    }
    /**
     * Identity of the connection that should be running. currentRequest compares these fields with
     * the live profile, so any change of owner, device or token makes the request stale.
     */
    private data class Requested(
        val generation: Long,
        val mode: VpnMode,
        val owner: String,
        val deviceId: String,
        val token: String,
    )

    /**
     * These flags mean this controller started the transport. They are cleared only after the
     * matching stop call returns, so a failed stop leaves them true.
     */
    private var xrayRunning = false
    private var wireGuardRunning = false
    private var startedAt = 0L
    /**
     * Elapsed-clock time of the last successful egress check or recent handshake. Zero means not
     * verified.
     */
    private var lastVerified = 0L
    private var activeXraySettings: XraySettings? = null
    private var accessLease: PoolAccessLease? = null
    /**
     * Elapsed-clock gates in poll: profile refresh every 30 s, egress checks every 5 s while
     * recovering and 15 s otherwise.
     */
    private var lastAccessCheck = 0L
    private var lastHealthCheck = 0L

    init {
        // Throws IllegalStateException if the controller is built inside the Xray process.
        check(!ValtezoApp.isXrayProcess(context))
        worker.execute {
            try {
                // Skipped during a reset, so a partly erased store is not loaded back into memory.
                if (!isolation.resetting) profile = store.load()
            } catch (_: Exception) {
                profileReadFailed = true
                publish(snapshot.copy(error = "Не удалось прочитать сохранённый профиль. Удалите его и активируйте устройство заново."))
            }
        }
        // Resumes an interrupted reset; its result is ignored here.
        if (isolation.resetting) resetLocalAccount {}
        // First poll after 1 s, then 2 s after each run ends. The executor has one thread, so a
        // poll never overlaps a command.
        worker.scheduleWithFixedDelay({ checkConnection() }, 1, 2, TimeUnit.SECONDS)
    }

    val snapshot: ConnectionSnapshot
        get() {
            val value = rawSnapshot
            // Only verified snapshots of a running tunnel are downgraded. Once lastVerified is no
            // longer recent they read as inactive and recovering, while rawSnapshot keeps the
            // stored value.
            return if (value.verified && value.up && !XrayPolicy.healthRecent(lastVerified, elapsedNow())) {
                // Only the returned value is altered; rawSnapshot keeps the stored flags.
                value.copy(active = false, recovering = true)
            } else {
                value
            }
        }

    /**
     * rawSnapshot is updated at once on the calling thread. Listeners read snapshot when the
     * posted task runs, so they get the newest, possibly downgraded value rather than necessarily
     * the one passed in.
     */
    private fun publish(value: ConnectionSnapshot) {
        rawSnapshot = value
        main.post { listeners.forEach { it(snapshot) } }
    }
    fun addListener(listener: (ConnectionSnapshot) -> Unit) { listeners += listener }
    fun removeListener(listener: (ConnectionSnapshot) -> Unit) { listeners -= listener }
    /**
     * Rebuilds a connection from the persisted intent. If a verified tunnel is already active, it
     * only forces a recheck. It does nothing during a reset or when no intent is pending.
     */
    internal fun restoreRequestedConnection() {
        if (snapshot.active) { recheckConnection(); return }
        if (isolation.resetting || !connectionIntent.pending()) return
        // Generation and both tickets are captured on the caller thread. Everything queued earlier
        // therefore counts as older than this restore.
        val currentGeneration = generation.incrementAndGet()
        val currentTicket = isolation.ticket()
        val restoredTicket = connectionIntent.ticket()
        publish(ConnectionSnapshot(connecting = true, recovering = true))
        worker.execute {
            try {
                check(generation.get() == currentGeneration && isolation.valid(currentTicket)) { "Восстановление отменено" }
                val stored = profile ?: error("Сохранённый профиль недоступен")
                val intent = connectionIntent.read(stored, wallNow(), elapsedNow()) ?: error("Сохранённое подключение больше не действует")
                check(vpnPermissionGranted()) { "VPN отключён в настройках Android" }
                // A transient failure to refresh the profile falls back to the stored copy. Any
                // other failure aborts the restore.
                val current = try { currentProfile(stored) } catch (error: Exception) {
                    if (!VpnRecoveryPolicy.transient(error)) throw error
                    stored
                }
                check(generation.get() == currentGeneration && isolation.valid(currentTicket)) { "Восстановление отменено" }
                intent.lease.refresh(current.expiresAt, wallNow(), elapsedNow())
                isolation.commit(currentTicket) { store.save(current); profile = current }
                // Clears leftovers, including an Xray process owned by an earlier session. This
                // nulls accessLease, which is why the lease is assigned only after this step.
                stopOwnedTransports()
                check(generation.get() == currentGeneration && isolation.valid(currentTicket)) { "Восстановление отменено" }
                requested = Requested(
                    generation = currentGeneration,
                    mode = intent.mode,
                    owner = current.ownerUserId!!,
                    deviceId = current.deviceId,
                    token = current.accessToken,
                )
                intentTicket = restoredTicket
                accessLease = intent.lease
                // Checks the lease that was just refreshed. An expired lease aborts the restore
                // before the intent is re-saved.
                requireCurrentAccess()
                connectionIntent.save(intentTicket, current, intent.mode, intent.lease)
                continuity.healthy()
                sleepOffset = elapsedNow() - uptimeNow()
                lastVerified = 0
                lastAccessCheck = elapsedNow()
                lastHealthCheck = 0
                // Xray is used for ALL mode, or whenever the profile response carries either pool
                // key. For example, YOUTUBE mode with neither key goes to WireGuard.
                val settings = if (intent.mode == VpnMode.ALL || current.response.has("xrayPool") || current.response.has("xrayHttpsPool")) current.xraySettings() else null
                publish(ConnectionSnapshot(connecting = true, mode = intent.mode, recovering = true))
                if (settings != null) {
                    activeXraySettings = settings
                    xrayRunning = true
                    // startXray can consult this lambda to stop early once a newer command or a
                    // reset begins.
                    startXray(current, intent.mode) { generation.get() == currentGeneration && !isolation.resetting }
                    check(generation.get() == currentGeneration) { "Восстановление отменено" }
                    publish(ConnectionSnapshot(up = true, mode = intent.mode, verified = false, recovering = true))
                } else {
                    wireGuardRunning = true
                    backend.setState(tunnel, Tunnel.State.UP, current.config(intent.mode, youtubeInstalled()))
                    check(generation.get() == currentGeneration) { "Восстановление отменено" }
                    publish(ConnectionSnapshot(up = true, mode = intent.mode, recovering = true))
                }
                // The snapshot just published has connecting false, so this poll runs straight
                // away and takes over health checking.
                poll()
            } catch (error: Exception) {
                // The in-memory request is cleared only if it still belongs to this attempt. The
                // intent is cancelled and transports stopped only when no newer command has
                // started.
                if (requested?.generation == currentGeneration) requested = null
                if (generation.get() == currentGeneration) {
                    cancelRequested()
                    var stopUnconfirmed = false
                    try { stopOwnedTransports() } catch (_: Exception) { stopUnconfirmed = true }
                    // Reported as up only when the stop could not be confirmed and a transport
                    // flag is still set.
                    val alive = stopUnconfirmed && (xrayRunning || wireGuardRunning)
                    val message = if (stopUnconfirmed) "Не удалось подтвердить остановку VPN. Повторите отключение или отключите Поток в системных настройках VPN." else error.publicMessage()
                    publish(ConnectionSnapshot(up = alive, error = message))
                }
            }
        }
    }

    /**
     * Binds an account session to this device. The stored profile is kept only if it belongs to
     * the account's grant; otherwise connection state and the store are dropped. The account is
     * saved in every case that reaches the second commit.
     */
    fun adoptAccount(
        account: AccountSession,
        summary: JSONObject,
        ticket: Long,
        done: (String?) -> Unit,
    ) {
        worker.execute {
            try {
                AccountGate.validateResponse(account, summary)
                check(isolation.valid(ticket)) { "Вход отменён" }
                val stored = profile
                var validSummary = summary
                // The first ownership check uses the caller's summary with an extra true argument.
                // If it fails but the stored owner is the same user, a fresh summary is fetched
                // and checked again without that argument.
                var ownership = stored != null && ProfileOwnership.belongsToGrant(stored, account, validSummary, true)
                if (!ownership && stored != null && stored.ownerUserId == account.userId) {
                    validSummary = accountSummary(account)
                    AccountGate.validateResponse(account, validSummary)
                    check(isolation.valid(ticket)) { "Вход отменён" }
                    ownership = ProfileOwnership.belongsToGrant(stored, account, validSummary)
                }
                if (!ownership) {
                    // The store is kept only when no profile is loaded, the read did not fail, and
                    // the saved account is already this user.
                    val sameAccountPending = stored == null && !profileReadFailed && store.loadAccount()?.userId == account.userId
                    cancelRequested()
                    generation.incrementAndGet()
                    stopTransports()
                    isolation.commit(ticket) {
                        if (!sameAccountPending) store.clear()
                        profileReadFailed = false
                        profile = null
                        publish(ConnectionSnapshot())
                    }
                }
                isolation.commit(ticket) {
                    if (ownership) {
                        // The stored profile is re-saved stamped with the session's user id.
                        val owned = stored!!.ownedBy(account.userId)
                        store.save(owned)
                        profile = owned
                    }
                    store.saveAccount(account)
                }
                // The gate accepts the account on the main thread, and only if the ticket
                // survived; a reset in the meantime reports cancellation.
                main.post { if (isolation.valid(ticket)) { accountGate.accept(account, validSummary); done(null) } else done("Вход отменён") }
            } catch (error: Exception) { main.post { done(error.publicMessage()) } }
        }
    }

    /**
     * Calls made while a reset is running only queue their callback, and every queued caller gets
     * the same result. A failing beginReset is recorded, and cleanup still runs under the current
     * ticket.
     */
    @Synchronized
    fun resetLocalAccount(done: (String?) -> Unit) {
        resetCallbacks += done
        if (resetInProgress) return
        resetInProgress = true
        var failure: Exception? = null
        val token = try { isolation.beginReset() } catch (error: Exception) { failure = error; isolation.ticket() }
        // These steps run on the caller thread, so queued or running worker steps see the new
        // generation and abort at their next check.
        accountGate.clear()
        cancelRequested()
        generation.incrementAndGet()
        profile = null
        worker.execute {
            try {
                stopOwnedTransports()
            } catch (error: Exception) { if (failure == null) failure = error }
            // Every cleanup step runs even after an earlier one fails; only the first failure is
            // kept for the message.
            try { eraseLocalData() } catch (error: Exception) { if (failure == null) failure = error }
            profile = null
            activeXraySettings = null
            accessLease = null
            if (failure == null) {
                try {
                    // finishReset runs only when every earlier step succeeded, so a failed reset
                    // stays marked as resetting and the next controller resumes it.
                    isolation.finishReset(token)
                    publish(ConnectionSnapshot())
                } catch (error: Exception) { failure = error }
            }
            val result = failure?.let {
                "Выход не завершён: ${it.publicMessage()}. Повторите очистку."
            }
            main.post {
                if (result == null) {
                    // The service and notification are torn down only on success; failures here
                    // are ignored.
                    try { context.stopService(Intent(context, ConnectionService::class.java)) } catch (_: Exception) {}
                    try { context.getSystemService(NotificationManager::class.java).cancel(VpnNotification.ID) } catch (_: Exception) {}
                }
                // The callback list is copied and the flag cleared under the lock, so a reset
                // started from inside a callback begins fresh. Each callback's exception is
                // swallowed, so the others still run.
                val callbacks = synchronized(this) {
                    resetInProgress = false
                    resetCallbacks.toList().also { resetCallbacks.clear() }
                }
                callbacks.forEach { try { it(result) } catch (_: Exception) {} }
            }
        }
    }

    /**
     * Fetches and validates the account summary. It optionally requires that the loaded profile
     * may connect, and that the gate and store still hold this same session.
     */
    private fun verifyAccount(requireProfile: Boolean = false): AccountSession {
        val session = accountGate.requireSession()
        try {
            val summary = accountSummary(session)
            AccountGate.validateResponse(session, summary)
            val current = profile
            check(!requireProfile || (current != null && ProfileOwnership.mayConnect(current, session, summary))) { "Устройство не принадлежит действующей подписке аккаунта. Войдите заново." }
            check(accountGate.permits(session) && store.loadAccount() == session) { "Аккаунт изменился. Повторите вход." }
            return session
        } catch (error: AccountRequestException) {
            // On HTTP 401 the session is rejected and the stored account is cleared if it is still
            // this session. The error is always rethrown.
            if (error.status == 401) {
                accountGate.reject(session)
                if (store.loadAccount() == session) store.clearAccount()
            }
            throw error
        }
    }

    /**
     * Checks from persisted data that a background action may proceed: signed-in account, owned
     * profile, VPN consent. The final decision is taken again on the main thread, because the
     * account or profile can change between the worker check and delivery.
     */
    internal fun authorizeBackgroundCommand(done: (String?) -> Unit) {
        val ticket = isolation.ticket()
        val currentGeneration = generation.get()
        worker.execute {
            try {
                check(isolation.valid(ticket) && generation.get() == currentGeneration) { "Действие отменено" }
                val session = store.loadAccount() ?: error("Откройте Поток и войдите в аккаунт")
                val current = profile ?: error("Откройте Поток и подключите этот телефон к аккаунту")
                val summary = accountSummary(session)
                AccountGate.validateResponse(session, summary)
                check(ProfileOwnership.mayConnect(current, session, summary)) { "Откройте Поток и проверьте доступ этого устройства" }
                check(vpnPermissionGranted()) { "Откройте Поток и подтвердите разрешение VPN" }
                check(isolation.valid(ticket) && generation.get() == currentGeneration && store.loadAccount() == session && profile === current) {
                    "Аккаунт изменился. Повторите действие"
                }
                main.post {
                    // A store read failure counts as a different account.
                    val sameAccount = try { store.loadAccount() == session } catch (_: Exception) { false }
                    val accepted = isolation.valid(ticket) &&
                        generation.get() == currentGeneration &&
                        profile === current &&
                        sameAccount
                    if (accepted) {
                        accountGate.accept(session, summary)
                        done(null)
                    } else {
                        done("Действие отменено")
                    }
                }
            } catch (error: Exception) { main.post { done(error.publicMessage()) } }
        }
    }

    /**
     * If a profile already exists, this only confirms that it belongs to the signed-in user.
     * Otherwise it requests an access code, registers the device against a fixed server origin,
     * and saves the result.
     */
    fun activateAccount(done: (String?) -> Unit) {
        val ticket = isolation.ticket()
        worker.execute {
            try {
                check(isolation.valid(ticket)) { "Вход отменён" }
                val session = accountGate.requireSession()
                check(store.loadAccount() == session) { "Аккаунт изменился. Повторите вход." }
                profile?.let { check(it.ownerUserId == session.userId) { "Устройство принадлежит другому аккаунту. Войдите заново." } }
                if (profile == null) {
                    check(!snapshot.active) { "Сначала отключите VPN" }
                    val verified = verifyAccount()
                    val server = "https://vpn.example"
                    val code = requestAccountAccessCode(verified)
                    check(accountGate.permits(verified)) { "Аккаунт изменился. Повторите вход." }
                    // The key is created inside a commit, so it is produced only if the ticket is
                    // still valid.
                    val key = isolation.commit(ticket) { store.pendingKeyFor(server, AccountPolicy.pendingIdentity(verified.userId)) }
                    val activated = registerAccountDevice(server, code, key).ownedBy(verified.userId)
                    // Ownership is checked against a freshly fetched summary before anything is
                    // saved.
                    check(ProfileOwnership.mayConnect(activated, verified, accountSummary(verified))) { "Сервер не подтвердил принадлежность устройства аккаунту" }
                    isolation.commit(ticket) {
                        store.save(activated)
                        profile = activated
                        publish(ConnectionSnapshot())
                    }
                }
                main.post { done(null) }
            } catch (error: Exception) { main.post { done(error.publicMessage()) } }
        }
    }

    /**
     * Activates with a code entered by the user. The identity must match the one derived from the
     * session's user id. The server is reduced to its origin and must equal the one accepted
     * origin.
     */
    fun activate(server: String, code: String, pendingIdentity: String = "", done: (String?) -> Unit) {
        val ticket = isolation.ticket()
        worker.execute {
            try {
                val session = accountGate.requireSession()
                check(isolation.valid(ticket) && pendingIdentity == AccountPolicy.pendingIdentity(session.userId)) { "Активируйте устройство из своего аккаунта" }
                check(!snapshot.active) { "Сначала отключите VPN" }
                check(profile == null) { "Сначала удалите текущее устройство" }
                val trustedServer = ServerMigration.origin(server)
                // A mismatch throws IllegalStateException with Kotlin's default message, which
                // publicMessage passes through unchanged.
                check(trustedServer == "https://vpn.example")
                val key = isolation.commit(ticket) { store.pendingKeyFor(trustedServer, pendingIdentity) }
                val activated = ValtezoApi.activate(trustedServer, code, key).ownedBy(session.userId)
                check(ProfileOwnership.mayConnect(activated, session, accountSummary(session))) { "Сервер не подтвердил принадлежность устройства аккаунту" }
                isolation.commit(ticket) {
                    store.save(activated)
                    profile = activated
                    publish(ConnectionSnapshot())
                }
                main.post { done(null) }
            } catch (error: Exception) { main.post { done(error.publicMessage()) } }
        }
    }

    /**
     * Returns silently when the gate refuses or a reset is running. It also returns if a
     * connection is already connecting, up or recovering, so repeated taps start nothing.
     */
    fun connect(mode: VpnMode) {
        if (!accountGate.permits() || isolation.resetting) return
        val ticket = isolation.ticket()
        if (snapshot.connecting || snapshot.up || snapshot.recovering) return
        // The generation is bumped before arming the intent, so any older worker step aborts. If
        // arming fails, only an error is published and no worker task is queued.
        val currentGeneration = generation.incrementAndGet()
        val currentTicket = try { connectionIntent.arm() } catch (error: Exception) { publish(ConnectionSnapshot(error = error.publicMessage())); return }
        publish(ConnectionSnapshot(connecting = true, mode = mode, verified = mode == VpnMode.YOUTUBE))
        worker.execute {
            try {
                check(generation.get() == currentGeneration) { "Подключение отменено" }
                val session = verifyAccount(requireProfile = true)
                val existing = profile ?: throw IllegalArgumentException("Сначала активируйте устройство")
                // A transient refresh failure falls back to the existing profile, and any other
                // failure propagates to the catch below.
                val current = try {
                    currentProfile(existing)
                } catch (transient: Exception) {
                    if (!VpnRecoveryPolicy.transient(transient)) throw transient
                    PoolAccessLease.start(existing.expiresAt, wallNow(), elapsedNow())
                    existing
                }
                // Throws if the ticket became invalid; the catch below then stops transports.
                isolation.commit(ticket) { store.save(current); profile = current }
                check(generation.get() == currentGeneration) { "Подключение отменено" }
                check(isolation.valid(ticket) && accountGate.permits(session)) { "Аккаунт изменился. Повторите вход." }
                startedAt = elapsedNow()
                lastVerified = 0
                lastHealthCheck = 0
                lastAccessCheck = startedAt
                requested = Requested(currentGeneration, mode, session.userId, current.deviceId, current.accessToken)
                ConnectionPreferences.mode(context, mode)
                // The lease comes from the profile's expiry. If start returns null, the !! throws
                // NullPointerException, which publicMessage turns into the generic message.
                val lease = PoolAccessLease.start(current.expiresAt, wallNow(), elapsedNow())
                accessLease = lease
                intentTicket = currentTicket
                connectionIntent.save(currentTicket, current, mode, lease!!)
                continuity.healthy()
                sleepOffset = elapsedNow() - uptimeNow()
                val settings = if (mode == VpnMode.ALL || current.response.has("xrayPool") || current.response.has("xrayHttpsPool")) current.xraySettings() else null
                if (settings != null) {
                    if (mode == VpnMode.YOUTUBE) {
                        ConnectionPolicy.includedApplications(mode, youtubeInstalled())
                    }
                    activeXraySettings = settings
                    xrayRunning = true
                    startXray(current, mode) { generation.get() == currentGeneration }
                    check(generation.get() == currentGeneration) { "Подключение отменено" }
                    publish(ConnectionSnapshot(connecting = true, up = true, mode = mode, verified = false))
                    // A failed first egress check does not fail the connection. The tunnel is
                    // published up but recovering, and poll retries every 5 s.
                    if (try { verifyEgress(); true } catch (_: VpnHealthException) { false }) {
                        check(generation.get() == currentGeneration) { "Подключение отменено" }
                        requireCurrentAccess()
                        lastVerified = elapsedNow()
                        lastHealthCheck = lastVerified
                        publish(ConnectionSnapshot(up = true, active = true, mode = mode, verified = false))
                    } else {
                        check(generation.get() == currentGeneration) { "Подключение отменено" }
                        requireCurrentAccess()
                        lastHealthCheck = elapsedNow()
                        publish(ConnectionSnapshot(up = true, mode = mode, verified = false, recovering = true))
                    }
                } else {
                    // The WireGuard path publishes up without active; the poll then derives active
                    // from the latest handshake.
                    val configuration = current.config(mode, youtubeInstalled())
                    wireGuardRunning = true
                    backend.setState(tunnel, Tunnel.State.UP, configuration)
                    check(generation.get() == currentGeneration) { "Подключение отменено" }
                    publish(ConnectionSnapshot(up = true, mode = mode))
                    poll()
                }
            } catch (error: Exception) {
                // Transports are stopped even when superseded. Nothing is published then, so the
                // newer command owns the snapshot.
                if (requested?.generation == currentGeneration) requested = null
                if (generation.get() == currentGeneration) cancelRequested()
                var stopUnconfirmed = false
                try { stopTransports() } catch (_: Exception) { stopUnconfirmed = true }
                if (generation.get() != currentGeneration) return@execute
                val alive = stopUnconfirmed && (xrayRunning || wireGuardRunning)
                val message = if (stopUnconfirmed) "Не удалось подтвердить остановку VPN. Повторите отключение или отключите Поток в системных настройках VPN." else error.publicMessage()
                publish(ConnectionSnapshot(up = alive, mode = mode, error = message, verified = mode == VpnMode.YOUTUBE))
            }
        }
    }

    /**
     * Cancelling and bumping the generation on the caller thread makes running work abort at its
     * next check. The stop itself runs on the worker after already queued tasks.
     */
    fun disconnect(done: (() -> Unit)? = null) {
        cancelRequested()
        generation.incrementAndGet()
        worker.execute {
            try {
                stopTransports()
                publish(ConnectionSnapshot(mode = snapshot.mode, verified = snapshot.mode == VpnMode.YOUTUBE))
            } catch (_: Exception) {
                // On a failed stop, up keeps reflecting whichever transport flags are still set.
                val alive = xrayRunning || wireGuardRunning
                publish(snapshot.copy(
                    connecting = false,
                    up = alive,
                    active = false,
                    error = "Не удалось подтвердить остановку VPN. Повторите отключение или отключите Поток в системных настройках VPN.",
                ))
            }
            main.post { done?.invoke() }
        }
    }

    /**
     * Failure to cancel the persisted intent is ignored, so the in-memory request is still
     * cleared.
     */
    private fun cancelRequested() {
        requested = null
        try {
            connectionIntent.cancel()
        } catch (_: Exception) {
        }
    }

    /**
     * Requires a fully disconnected state. The server revoke runs before local data is cleared. If
     * it throws, the profile stays stored, but the intent has already been cancelled.
     */
    fun revoke(done: (String?) -> Unit) {
        val ticket = isolation.ticket()
        worker.execute {
            try {
                check(isolation.valid(ticket)) { "Действие отменено" }
                check(!snapshot.up && !snapshot.connecting && !snapshot.recovering) { "Сначала отключите VPN" }
                cancelRequested()
                generation.incrementAndGet()
                profile?.let(ValtezoApi::revoke)
                isolation.commit(ticket) {
                    store.clear()
                    profile = null
                    publish(ConnectionSnapshot())
                }
                main.post { done(null) }
            } catch (error: Exception) { main.post { done(error.publicMessage()) } }
        }
    }

    /**
     * Local-only removal with no server call. It does nothing when the ticket is stale or a
     * connection exists, and done is called in every case.
     */
    fun forgetLocal(done: () -> Unit) {
        val ticket = isolation.ticket()
        worker.execute {
            if (isolation.valid(ticket) && !snapshot.up && !snapshot.connecting && !snapshot.recovering) isolation.commit(ticket) {
                cancelRequested()
                generation.incrementAndGet()
                store.clear()
                profile = null
                publish(ConnectionSnapshot())
            }
            main.post(done)
        }
    }

    /**
     * Forces a full health check on the next poll by zeroing both timestamps and marking the state
     * recovering.
     */
    fun recheckConnection() {
        val active = requested ?: return
        worker.execute {
            if (!currentRequest(active)) return@execute
            continuity.signal()
            lastVerified = 0
            lastHealthCheck = 0
            recovering(snapshot.up)
            poll()
        }
    }

    /**
     * All four conditions must hold. A null profile makes this false, so every caller stops acting
     * on that request.
     */
    private fun currentRequest(value: Requested): Boolean =
        requested == value &&
            generation.get() == value.generation &&
            !isolation.resetting &&
            profile?.let {
                it.ownerUserId == value.owner && it.deviceId == value.deviceId && it.accessToken == value.token
            } == true

    /**
     * Queues a poll behind pending work and calls done on the main thread after it.
     */
    internal fun checkConnection(done: () -> Unit = {}) {
        worker.execute {
            poll()
            main.post(done)
        }
    }

    /**
     * Zeroing lastVerified keeps the snapshot getter from later reporting this state as verified.
     */
    private fun recovering(up: Boolean) {
        lastVerified = 0
        publish(snapshot.copy(connecting = false, up = up, active = false, error = null, recovering = true))
    }

    /**
     * Restarts Xray only when continuity allows another attempt. Any check that finds the request
     * stale returns without publishing. A failed egress check throws to the caller.
     */
    private fun restartXray(active: Requested) {
        if (!currentRequest(active) || !continuity.retryReady(uptimeNow())) return
        requireCurrentAccess()
        check(vpnPermissionGranted()) { "VPN отключён в настройках Android. Подключитесь снова вручную." }
        val current = profile!!
        // Profile, lease and settings are captured before stopOwnedTransports nulls the fields,
        // and are put back after it.
        val lease = accessLease!!
        val settings = current.xraySettings()
        continuity.attempted(uptimeNow())
        recovering(up = false)
        stopOwnedTransports()
        if (!currentRequest(active)) return
        accessLease = lease
        activeXraySettings = settings
        requireCurrentAccess()
        xrayRunning = true
        startXray(current, active.mode) { currentRequest(active) }
        if (!currentRequest(active)) return
        recovering(up = true)
        verifyEgress()
        if (!currentRequest(active)) return
        requireCurrentAccess()
        lastVerified = elapsedNow()
        lastHealthCheck = lastVerified
        continuity.healthy()
        publish(snapshot.copy(up = true, active = true, error = null, recovering = false))
    }

    /**
     * This poll body runs on the worker for the current request only, and skips while a connect is
     * still in progress.
     */
    private fun poll() {
        val active = requested ?: return
        if (!currentRequest(active) || snapshot.connecting) return
        val ticket = isolation.ticket()
        try {
            // A jump between the elapsed and uptime clocks means the device slept.
            val monotonic = elapsedNow() - uptimeNow()
            if (sleepOffset >= 0 && monotonic - sleepOffset > 2_000) {
                continuity.signal()
                lastVerified = 0
                lastHealthCheck = 0
            }
            sleepOffset = monotonic
            requireCurrentAccess()
            // The profile is refreshed at most every 30 s. Transient errors are ignored until the
            // next attempt; others go to the outer catch and fail the connection.
            if (elapsedNow() - lastAccessCheck >= 30_000) {
                lastAccessCheck = elapsedNow()
                try {
                    val current = currentProfile(profile!!)
                    // The result is discarded; only an exception from it matters here.
                    if (activeXraySettings != null) current.xraySettings()
                    if (!currentRequest(active)) return
                    accessLease?.refresh(current.expiresAt, wallNow(), elapsedNow())
                    requireCurrentAccess()
                    connectionIntent.save(intentTicket, current, active.mode, accessLease!!)
                    // The refreshed profile is stored only if the ticket taken at the start of
                    // this poll is still valid.
                    if (isolation.valid(ticket)) isolation.commit(ticket) { store.save(current); profile = current }
                } catch (error: Exception) {
                    if (!VpnRecoveryPolicy.transient(error)) throw error
                }
            }
            // This branch also covers settings whose process flag was already cleared. A revoked
            // or non-retryable state fails the connection through the outer catch.
            if (xrayRunning || activeXraySettings != null) {
                queryXray()
                val state = xrayState()
                if (state.revoked) error("VPN отключён в настройках Android. Подключитесь снова вручную.")
                if (state.error != null && !state.retryable) error(state.error ?: "Ошибка VPN-процесса")
                val healthy = state.running && !state.stopped && state.error == null
                if (healthy) {
                    // When the process is running but its control channel has gone quiet, the
                    // state shows recovering, and a restart is tried once continuity reports a
                    // timeout.
                    if (!continuity.controlResponsive(state.receivedAt, uptimeNow())) {
                        recovering(up = true)
                        if (continuity.controlTimedOut(uptimeNow())) restartXray(active)
                    } else {
                        continuity.controlAnswered()
                        // Example: while recovering, with lastHealthCheck at 40 000 and now 45
                        // 000, the 5 s interval has passed, so egress is checked again.
                        val interval = if (snapshot.recovering) 5_000 else 15_000
                        if (elapsedNow() - lastHealthCheck >= interval) {
                            lastHealthCheck = elapsedNow()
                            verifyEgress()
                            if (!currentRequest(active)) return
                            requireCurrentAccess()
                            lastVerified = elapsedNow()
                            continuity.healthy()
                        }
                        val recent = XrayPolicy.healthRecent(lastVerified, elapsedNow())
                        publish(snapshot.copy(up = true, active = recent, error = null, recovering = !recent))
                    }
                } else {
                    recovering(up = state.running && !state.stopped)
                    restartXray(active)
                }
            } else {
                // The WireGuard branch treats a missing tunnel as an error. The newest handshake
                // across all peers decides active; with no peers, or a null peer, the value is 0.
                if (backend.getState(tunnel) != Tunnel.State.UP) error("Туннель YouTube отключён. Подключитесь снова вручную.")
                val statistics = backend.getStatistics(tunnel)
                val latestHandshake = statistics.peers().maxOfOrNull { statistics.peer(it)?.latestHandshakeEpochMillis() ?: 0L } ?: 0L
                val handshakeRecent = ConnectionPolicy.handshakeRecent(latestHandshake, wallNow())
                lastVerified = if (handshakeRecent) elapsedNow() else 0L
                publish(snapshot.copy(
                    active = handshakeRecent,
                    rx = statistics.totalRx(),
                    tx = statistics.totalTx(),
                    handshake = latestHandshake,
                    recovering = !handshakeRecent,
                ))
            }
        } catch (error: Exception) {
            // Errors matter only for a request that is still current. Transient errors with an
            // unexpired lease keep the connection recovering; anything else fails it.
            if (currentRequest(active)) {
                if (VpnRecoveryPolicy.transient(error) && accessLease?.valid(wallNow(), elapsedNow()) == true) {
                    val state = xrayState()
                    // For Xray the process state decides whether the tunnel is still up; for
                    // WireGuard the running flag does.
                    val alive = if (xrayRunning) state.running && !state.stopped else wireGuardRunning
                    recovering(up = alive)
                    if (xrayRunning && state.running && !state.revoked && continuity.healthFailed(uptimeNow())) {
                        try {
                            restartXray(active)
                        } catch (recoveryError: Exception) {
                            // A transient restart failure is left for the next poll; only other
                            // failures end the connection.
                            if (currentRequest(active) && !VpnRecoveryPolicy.transient(recoveryError)) {
                                failConnection(active, recoveryError)
                            }
                        }
                    }
                } else {
                    failConnection(active, error)
                }
            }
        }
    }

    /**
     * Ends the request, stops transports, and publishes the error. The stop-unconfirmed text
     * replaces the error when stopping throws.
     */
    private fun failConnection(active: Requested, error: Exception) {
        if (!currentRequest(active)) return
        cancelRequested()
        var stopUnconfirmed = false
        try {
            stopTransports()
        } catch (_: Exception) {
            stopUnconfirmed = true
        }
        val alive = stopUnconfirmed && (xrayRunning || wireGuardRunning)
        publish(ConnectionSnapshot(
            up = alive,
            mode = active.mode,
            error = if (stopUnconfirmed) {
                "Не удалось подтвердить остановку VPN. Повторите отключение или отключите Поток в системных настройках VPN."
            } else {
                error.publicMessage()
            },
            verified = active.mode == VpnMode.YOUTUBE,
        ))
    }

    /**
     * These overridable calls wrap the account and device endpoints used above.
     */
    protected open fun accountSummary(account: AccountSession): JSONObject =
        AccountApi.request("me", session = account)

    protected open fun requestAccountAccessCode(account: AccountSession): String =
        AccountApi.request("access-code", "POST", JSONObject(), account)
            .getString("accessCode")

    protected open fun registerAccountDevice(server: String, code: String, key: KeyPair): Profile =
        ValtezoApi.activate(server, code, key)

    /**
     * Elapsed time includes sleep and drives the timers. Uptime excludes sleep and is used for
     * continuity and deadlines. Wall time is compared with lease and handshake timestamps.
     */
    protected open fun elapsedNow(): Long = SystemClock.elapsedRealtime()

    protected open fun uptimeNow(): Long = SystemClock.uptimeMillis()

    protected open fun wallNow(): Long = System.currentTimeMillis()

    protected open fun currentProfile(value: Profile): Profile =
        ValtezoApi.current(value, true)

    protected open fun xrayState(): XrayClient.State = xray.snapshot()

    protected open fun queryXray() {
        xray.query()
    }

    protected open fun stopXray() {
        xray.stop()
    }

    protected open fun startXray(value: Profile, mode: VpnMode, continuing: () -> Boolean) {
        xray.start(value, mode, continuing)
    }

    /**
     * VpnService.prepare returns null once the app already holds the user's VPN consent.
     */
    protected open fun vpnPermissionGranted(): Boolean = VpnService.prepare(context) == null

    // Confirms that traffic leaves through one of the expected VPN addresses.
    protected open fun verifyEgress() {
        // Each address is tried in order, and the first body matching an expected address returns.
        // Any exception moves on to the next address, and if none matches the method throws
        // VpnHealthException.
        val addresses = listOf("https://api.ipify.org/", "https://ipv4.icanhazip.com/")
        for (address in addresses) try {
            // NO_PROXY and disabled redirects make the request go straight out, so the reply
            // reflects the device's own route.
            val connection = URL(address).openConnection(Proxy.NO_PROXY) as HttpsURLConnection
            try {
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 3_000
                connection.readTimeout = 3_000
                connection.setRequestProperty("Accept", "text/plain")
                check(connection.responseCode == HttpsURLConnection.HTTP_OK)
                val body = connection.inputStream.use { stream ->
                    val output = ByteArrayOutputStream()
                    val chunk = ByteArray(32)
                    // The 5 s deadline is checked between reads; a single blocked read is bounded
                    // by the 3 s read timeout.
                    val deadline = uptimeNow() + 5_000
                    var finished = false
                    while (uptimeNow() < deadline) {
                        val count = stream.read(chunk)
                        if (count < 0) {
                            finished = true
                            break
                        }
                        // Bodies must stay under 96 bytes in total; a longer one fails this check
                        // and counts as a failed address.
                        check(output.size() + count < 96)
                        output.write(chunk, 0, count)
                    }
                    if (!finished) throw SocketTimeoutException("Health deadline")
                    output.toByteArray()
                }.toString(Charsets.US_ASCII).trim()
                // Xray settings supply the expected addresses; without them, a fixed one-address
                // fallback set is used.
                if (body in (activeXraySettings?.expectedAddresses() ?: setOf("203.0.113.10"))) return
            } finally {
                connection.disconnect()
            }
        } catch (_: Exception) {
        }
        throw VpnHealthException()
    }

    /**
     * All three erase steps run even if one fails, and the first failure is rethrown. The update
     * reset waits up to 30 s, and a timeout counts as a failure.
     */
    protected open fun eraseLocalData() {
        var failure: Exception? = null
        try {
            Updates.get(context).resetLocal().get(30, TimeUnit.SECONDS)
        } catch (error: Exception) {
            failure = error
        }
        try {
            store.clearAll()
        } catch (error: Exception) {
            if (failure == null) failure = error
        }
        try {
            LocalAccountData.clear(context)
        } catch (error: Exception) {
            if (failure == null) failure = error
        }
        failure?.let { throw it }
    }

    /**
     * A first stop attempt ignores errors. The owned Xray process is then stopped even if no flag
     * was set, and a final stop lets any remaining failure propagate.
     */
    protected open fun stopOwnedTransports() {
        try {
            stopTransports()
        } catch (_: Exception) {
        }
        OwnedXrayStop.stop(context)
        xray.forgetConfirmedStoppedSession()
        xrayRunning = false
        stopTransports()
    }

    /**
     * Each flag is cleared only after its stop returns. If a stop throws, the settings and lease
     * are left in place and the flag stays set for the callers' up reporting.
     */
    protected open fun stopTransports() {
        lastVerified = 0
        if (xrayRunning) {
            stopXray()
            xrayRunning = false
        }
        if (wireGuardRunning) {
            backend.setState(tunnel, Tunnel.State.DOWN, null)
            wireGuardRunning = false
        }
        activeXraySettings = null
        accessLease = null
    }

    private fun requireCurrentAccess() {
        // A missing lease counts as expired.
        check(accessLease?.valid(wallNow(), elapsedNow()) == true) { "Срок доступа закончился. Продлите доступ в личном кабинете." }
    }

    private fun youtubeInstalled(): Boolean = try {
        // getPackageInfo throws NameNotFoundException when the package is absent.
        context.packageManager.getPackageInfo("com.google.android.youtube", 0)
        true
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }

    /**
     * Order matters: SSLException and SocketTimeoutException are IOException subclasses, so they
     * are checked first. State and argument messages are shown truncated to 180 characters;
     * everything else gets a generic text.
     */
    private fun Exception.publicMessage(): String {
        if (this is SSLException) return "Не удалось подтвердить HTTPS-сертификат сервера"
        if (this is SocketTimeoutException) return "Сервер не ответил вовремя. Проверьте интернет и адрес сервера"
        if (this is IOException) return "Ошибка сети. Проверьте интернет и адрес сервера"
        return when (this) {
            is IllegalArgumentException, is IllegalStateException -> message?.take(180)
                ?: "Проверьте настройки подключения"
            else -> "Не удалось выполнить действие. Проверьте настройки сервера и разрешение VPN"
        }
    }

    companion object {
        private const val STOP_ERROR = "Не удалось подтвердить остановку VPN. Повторите отключение или отключите Поток в системных настройках VPN."
    }
}
