/*
 * Blocks a background thread until the VPN service confirms that it has stopped, and throws
 * otherwise. It binds to XrayVpnService on the main thread, and OwnedXrayStopConnection sends a
 * stop request tagged with a random id. A reply with the same id, the binder's death or a
 * disconnect all count as confirmation. A failed bind or the timeout releases the wait without
 * confirmation. Unlinking and unbinding are always posted back to the main thread.
 */
package app.valtezo.vpn

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Messenger
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

object OwnedXrayStop {
    fun stop(context: Context, timeoutMillis: Long = 8_000) {
        // Calling this on the main thread would deadlock, because the bind, the connection
        // callbacks and the reply handler all run there while await blocks it.
        check(Looper.myLooper() != Looper.getMainLooper())
        val main = Handler(Looper.getMainLooper())
        val finished = CountDownLatch(1)
        val confirmed = AtomicBoolean(false)
        val requestId = UUID.randomUUID().toString()
        val bound = Ref.BooleanRef()
        val binder = Ref.ObjectRef<IBinder>()
        val death = IBinder.DeathRecipient { confirmed.set(true); finished.countDown() }
        // The confirmation is received on the main thread.
        val reply = Messenger(Handler(Looper.getMainLooper()) { message ->
            if (message.what == XrayClient.OWN_STOPPED &&
                message.data.getString("requestId") == requestId) {
                confirmed.set(true); finished.countDown()
            }
            true
        })
        val connection = OwnedXrayStopConnection(
            finished, binder, death, confirmed, reply, requestId,
        )
        main.post {
            try {
                bound.element = context.bindService(
                    Intent(context, XrayVpnService::class.java), connection, Context.BIND_AUTO_CREATE,
                )
                if (bound.element.not()) finished.countDown()
            } catch (_: Exception) {
                finished.countDown()
            }
        }
        try {
            if (finished.await(timeoutMillis, TimeUnit.MILLISECONDS).not() || confirmed.get().not()) {
                error("Не удалось подтвердить остановку VPN-службы")
            }
        } finally {
            main.post {
                try { binder.element?.unlinkToDeath(death, 0) } catch (_: Exception) {}
                if (bound.element) try { context.unbindService(connection) } catch (_: Exception) {}
            }
        }
    }
}
