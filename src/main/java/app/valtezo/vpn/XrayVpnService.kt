/*
 * Runs an Xray proxy core behind an Android VPN tunnel in a dedicated process, controlled by the
 * app through a Messenger. onStartCommand checks the start intent, records the session and client,
 * then builds the tunnel and starts the core on a single worker thread; state returns to the
 * client through report. Every stop goes through stopAsync, which runs once per session and arms a
 * four-second watchdog that kills the process if the native stop hangs. The volatile flags are
 * written on the worker and read on the main thread when state messages are built.
 */
package app.valtezo.vpn

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.os.RemoteException
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import libXray.DialerController
import libXray.LibXray
import org.json.JSONObject

class XrayVpnService : VpnService() {
    private var descriptor: ParcelFileDescriptor? = null
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set only after the dialer controller is attached, so a stop that comes before that point
     * skips stopXray and resetDNS.
     */
    private var nativeReady = false
    @Volatile private var session = ""
    @Volatile private var running = false
    /**
     * Starts true so the first start intent is accepted; stopNative sets it back to true, which
     * lets a new session begin.
     */
    @Volatile private var stopped = true
    @Volatile private var revoked = false
    @Volatile private var publicError: String? = null
    private var client: Messenger? = null
    private var clientBinder: IBinder? = null
    private var deadClient: IBinder.DeathRecipient? = null
    /**
     * Messengers waiting for OWN_STOPPED, each with its request id; replyStopped drains them once
     * the core is down.
     */
    private val stopReplies = mutableListOf<Pair<Messenger, String>>()
    /**
     * The first stopAsync call sets this, and later calls return early. The worker also reads it
     * to abandon startup, and only a new session clears it.
     */
    private val stopping = AtomicBoolean(false)
    private val killWatchdog = Runnable {
        if (ValtezoApp.isXrayProcess(this)) android.os.Process.killProcess(android.os.Process.myPid())
    }
    private var notificationMode = VpnMode.ALL

    /**
     * Runs on the main looper, so the client fields and stopReplies are only touched from the main
     * thread.
     */
    private val inbox = Messenger(Handler(Looper.getMainLooper(), Handler.Callback { message ->
        if (message.sendingUid != android.os.Process.myUid()) {
            return@Callback true
        }
        // A stop request, answered with OWN_STOPPED once the core is down
        if (message.what == XrayClient.STOP_OWN) {
            // A missing replyTo or an id longer than 64 characters means no reply is queued, but
            // the stop still goes ahead.
            message.data.getString("requestId")?.takeIf { it.length <= 64 }
                ?.let { id -> message.replyTo?.let { stopReplies.add(it to id) } }
            // No stopAsync run is pending when already stopped, so waiters are answered here.
            if (stopped) {
                replyStopped()
                stopSelf()
            } else stopAsync(null)
            return@Callback true
        }
        // QUERY and STOP must name the current session; messages for older sessions are dropped.
        if (message.data.getString("session") != session) {
            return@Callback true
        }
        when (message.what) {
            // Subscribes to state reports
            XrayClient.QUERY -> {
                message.replyTo?.let { registerClient(it) }
                report()
            }
            // Stops the current session
            XrayClient.STOP -> stopAsync(null)
        }
        true
    }))

    override fun onCreate() {
        super.onCreate()
        check(ValtezoApp.isXrayProcess(this)) { "Xray must run in its own process" }
        VpnNotification.ensureChannel(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification mode changes only while idle, so a repeated start cannot relabel a
        // running session.
        if (stopped) {
            notificationMode = if (intent?.getStringExtra("mode") == VpnMode.YOUTUBE.name) {
                VpnMode.YOUTUBE
            } else {
                VpnMode.ALL
            }
        }
        // Called before validation, so the service is in the foreground even when it stops right
        // away.
        startForeground(NOTIFICATION, notification())
        if (intent?.action != "app.valtezo.vpn.XRAY_START" ||
            intent.getStringExtra("session").isNullOrBlank() ||
            intent.getStringExtra("xray").isNullOrBlank()
        ) {
            stopAsync("Не удалось прочитать параметры VPN")
            return START_NOT_STICKY
        }
        // A start during an active session is ignored, and the running session keeps its settings.
        if (!stopped) return START_NOT_STICKY
        stopping.set(false)
        session = intent.getStringExtra("session")!!
        val xray = intent.getStringExtra("xray")!!
        val modeName = intent.getStringExtra("mode")
        // Ad filtering applies only in ALL mode; filterAds=true with mode YOUTUBE gives false.
        val protectXray = intent.getBooleanExtra("filterAds", false) && modeName == VpnMode.ALL.name
        stopped = false
        revoked = false
        publicError = null
        @Suppress("DEPRECATION")
        val initialClient = intent.getParcelableExtra<Messenger>("client")
        if (initialClient == null) {
            stopAsync("Приложение Поток недоступно")
            return START_NOT_STICKY
        }
        registerClient(initialClient)
        // registerClient calls stopAsync if linking to the client fails, and in that case startup
        // is skipped.
        if (stopping.get()) return START_NOT_STICKY

        worker.execute {
            try {
                val configuration = XraySettings.parse(JSONObject(xray))
                val mode = when (modeName) {
                    VpnMode.ALL.name -> VpnMode.ALL
                    VpnMode.YOUTUBE.name -> VpnMode.YOUTUBE
                    else -> error("Некорректный режим VPN")
                }
                check(mode == VpnMode.ALL || configuration.pooled) { "Пул YouTube ещё не готов" }
                // prepare returns null only when the user has already granted VPN consent.
                check(prepare(this) == null) { "Разрешите VPN в системном окне Android" }
                // A stop that arrived while the configuration was parsed ends startup before any
                // tunnel exists.
                if (stopping.get()) return@execute
                val sessionActivity = PendingIntent.getActivity(
                    this,
                    1,
                    Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                val builder = Builder()
                    .setSession("Поток")
                    .setConfigureIntent(sessionActivity)
                    .setMtu(configuration.effectiveMtu)
                    .addAddress("172.31.253.1", 30)
                    .addRoute("0.0.0.0", 0)
                DnsFiltering.dns(configuration, mode, protectXray).forEach(builder::addDnsServer)
                // True only in YOUTUBE mode with the YouTube package installed.
                val hasYouTube = mode == VpnMode.YOUTUBE && try {
                    packageManager.getPackageInfo("com.google.android.youtube", 0)
                    true
                } catch (_: PackageManager.NameNotFoundException) {
                    false
                }
                ConnectionPolicy.xrayIncludedApplications(mode, hasYouTube, packageName).forEach(builder::addAllowedApplication)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false)
                val tun = builder.establish() ?: error("Android не разрешил создать VPN")
                descriptor = tun
                // Attached before runXray so the core can protect its own sockets through the
                // controller.
                NativeOwner.attach(this)
                nativeReady = true
                LibXray.setDNS(NativeOwner.controller, "1.1.1.1:53")
                val xrayResponse = JSONObject()
                    .put("xrayJson", XrayPolicy.config(configuration, tun.fd, protectXray, mode))
                invoke("runXray", xrayResponse)
                // The stop task queued by stopAsync runs after this one on the same single-thread
                // worker, so the core is stopped here; that later task then finds nativeReady
                // false and skips the native calls.
                if (stopping.get()) {
                    stopNative()
                    return@execute
                }
                running = true
                main.post { report() }
            } catch (error: Throwable) {
                stopNative()
                publicError = "Не удалось запустить полный VPN. Проверьте доступ и повторите подключение."
                main.post {
                    report()
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
            }
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Only binds with the VpnService action get the system binder; every other bind gets the
        // Messenger.
        return if (intent?.action == SERVICE_INTERFACE) super.onBind(intent) else inbox.binder
    }

    override fun onRevoke() {
        // Set before stopAsync so that the final report carries revoked=true.
        revoked = true
        try { ConnectionIntentStore.markRevoked(this) } catch (_: Exception) {}
        stopAsync("VPN отключён в настройках Android")
        super.onRevoke()
    }

    private fun registerClient(messenger: Messenger) {
        // Binding the same client again keeps its link, so no second death recipient is added.
        if (clientBinder == messenger.binder) return
        unlinkClient()
        client = messenger
        clientBinder = messenger.binder
        // Death notices arrive on a binder thread, so the stop is posted to the main thread.
        deadClient = IBinder.DeathRecipient {
            main.post { stopAsync("Приложение Поток завершено") }
        }
        try {
            messenger.binder.linkToDeath(deadClient!!, 0)
        } catch (_: RemoteException) {
            stopAsync("Приложение Поток завершено")
        }
    }

    private fun unlinkClient() {
        try {
            val death = deadClient
            val binder = clientBinder
            if (death != null && binder != null) binder.unlinkToDeath(death, 0)
        } catch (_: Exception) {}
        deadClient = null
        clientBinder = null
        client = null
    }

    private fun report() {
        val response = Message.obtain(null, XrayClient.STATE)
        response.data = Bundle().apply {
            putString("session", session)
            putBoolean("running", running)
            putBoolean("stopped", stopped)
            putString("error", publicError)
            putBoolean("revoked", revoked)
        }
        try {
            client?.send(response)
        } catch (_: RemoteException) {
            // A failed send is treated as the client having died.
            stopAsync("Приложение Поток завершено")
        }
    }

    private fun stopAsync(error: String?) {
        if (!stopping.compareAndSet(false, true)) return
        // If a new session starts before the stop finishes, the check below skips the final report
        // and stopSelf, so the new session survives.
        val stoppedSession = session
        publicError = error
        main.postDelayed(killWatchdog, 4_000L)
        worker.execute {
            stopNative()
            main.post {
                main.removeCallbacks(killWatchdog)
                if (session == stoppedSession) {
                    report()
                    replyStopped()
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
            }
        }
    }

    private fun stopNative() {
        try {
            // nativeReady is false when startup failed before attach, so only the local cleanup
            // runs.
            if (nativeReady) {
                invoke("stopXray")
            }
        } catch (_: Throwable) {
            // A core that failed to stop is not reused: the dedicated Xray process is killed.
            if (ValtezoApp.isXrayProcess(this)) {
                android.os.Process.killProcess(android.os.Process.myPid())
            }
            return
        }
        try { if (nativeReady) LibXray.resetDNS() } catch (_: Throwable) {}
        nativeReady = false
        // Clears the native owner only if it is this service.
        NativeOwner.detach(this)
        try { descriptor?.close() } catch (_: Exception) {}
        descriptor = null
        running = false
        stopped = true
    }

    private fun replyStopped() {
        // Waiters hear back only after the core is down.
        if (!stopped) return
        // Iterates over a copy, then clears the list.
        stopReplies.toList().forEach { (replyTo, requestId) ->
            try {
                val reply = Message.obtain(null, XrayClient.OWN_STOPPED)
                reply.data = Bundle().apply { putString("requestId", requestId) }
                replyTo.send(reply)
            } catch (_: RemoteException) {}
        }
        stopReplies.clear()
    }

    override fun onDestroy() {
        unlinkClient()
        // The service is going away with a session still up, so the core is stopped on the worker
        // under the watchdog; shutdown still lets that queued task run.
        if (!stopped) {
            main.postDelayed(killWatchdog, 4_000L)
            worker.execute {
                stopNative()
                main.removeCallbacks(killWatchdog)
            }
        }
        worker.shutdown()
        super.onDestroy()
    }

    private fun notification(): Notification {
        // The notification always shows the connection as up and active in the recorded mode.
        val state = ConnectionSnapshot(up = true, active = true, mode = notificationMode)
        return VpnNotification.build(this, state)
    }

    private fun invoke(method: String, payload: JSONObject? = null): JSONObject {
        // The request is a JSON envelope with the method name and an optional payload.
        val request = JSONObject().put("apiVersion", 3).put("method", method)
        payload?.let { request.put("payload", it) }
        val response = JSONObject(LibXray.invoke(request.toString()))
        // A response without success=true throws, which fails the start or triggers the kill path
        // in stopNative.
        check(response.optBoolean("success")) { "VPN core operation failed" }
        return response
    }

    /**
     * Holds the process-wide link between the native core and the current service. The registered
     * flag makes the controller register only once, and a weak reference keeps a destroyed service
     * from being retained.
     */
    private object NativeOwner {
        @Volatile private var owner: WeakReference<XrayVpnService>? = null
        private var registered = false
        val controller = object : DialerController {
            override fun protectFd(fd: Long): Boolean {
                // A descriptor outside the 0..Int.MAX_VALUE range is refused.
                if (fd !in 0..Int.MAX_VALUE.toLong()) return false
                // With no live owner the call returns false, and the socket is not protected.
                return owner?.get()?.protect(fd.toInt()) == true
            }
        }

        @Synchronized
        fun attach(service: XrayVpnService) {
            owner = WeakReference(service)
            if (!registered) {
                LibXray.registerDialerController(controller)
                LibXray.registerListenerController(controller)
                registered = true
            }
        }

        @Synchronized
        fun detach(service: XrayVpnService) {
            // Identity check, so that a newer service's attachment is kept.
            if (owner?.get() === service) owner = null
        }
    }

    companion object {
        private const val NOTIFICATION = 1101
    }
}
