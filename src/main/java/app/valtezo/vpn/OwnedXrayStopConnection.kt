/*
 * Service connection used by OwnedXrayStop. On connect it stores the binder, links the shared
 * death recipient to it and sends the stop request with the reply messenger and request id. Every
 * outcome except a successful send counts the latch down at once; after a send, the caller's reply
 * handler or death recipient does so. Only a disconnect or a dead binder marks the stop as
 * confirmed, while a null service, a null binding or another remote error leaves it unconfirmed.
 */
package app.valtezo.vpn

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.Bundle
import android.os.DeadObjectException
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

internal class OwnedXrayStopConnection(
    private val finished: CountDownLatch,
    private val binder: Ref.ObjectRef<IBinder>,
    private val death: IBinder.DeathRecipient,
    private val confirmed: AtomicBoolean,
    private val reply: Messenger,
    private val requestId: String,
) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        if (service == null) {
            finished.countDown()
            return
        }
        // The binder is stored before linking so the caller's cleanup can unlink the death
        // recipient from it.
        binder.element = service
        try {
            service.linkToDeath(death, 0)
            Messenger(service).send(Message.obtain(null, XrayClient.STOP_OWN).apply {
                replyTo = reply
                data = Bundle().apply { putString("requestId", requestId) }
            })
        } catch (_: DeadObjectException) {
            // The binder's death before delivery also proves that the service ended.
            confirmed.set(true)
            finished.countDown()
        } catch (_: RemoteException) {
            finished.countDown()
        }
    }
    override fun onServiceDisconnected(name: ComponentName?) {
        confirmed.set(true); finished.countDown()
    }
    override fun onNullBinding(name: ComponentName?) { finished.countDown() }
}
