package app.valtezo.vpn

import java.io.IOException

import javax.net.ssl.SSLException

/** Recovery is useful only when the failed operation might reasonably succeed later. */
object VpnRecoveryPolicy {
    /**
     * SSLException is an IOException, so it must stay above that branch. Only 5xx, 408 and 429
     * statuses are retried.
     */
    fun transient(error: Exception): Boolean = when (error) {
        is SSLException -> false
        is DeviceRequestException ->
            error.status in 500..599 || error.status == 408 || error.status == 429
        is IOException -> true      // Socket, DNS, timeout and transport failures.
        else -> false
    }
}
