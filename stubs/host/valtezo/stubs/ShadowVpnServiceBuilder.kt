/*
 * Device-service stand-in: Robolectric gives VpnService.Builder no VPN interface, and the JDK has
 * no InetAddress.parseNumericAddress for its address methods. These take numeric addresses only,
 * and establish() hands back a descriptor of a private file in place of the tun device; no packet
 * moves.
 */
package valtezo.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    private fun numeric(address: String, prefixLength: Int = 0): VpnService.Builder {
        require(address.matches(Regex("[0-9a-fA-F:.]+"))) { "Bad address $address" }
        require(prefixLength in 0..InetAddress.getByName(address).address.size * 8) { "Bad prefix length $prefixLength" }
        return builder
    }

    @Implementation
    protected fun addAddress(address: String, prefixLength: Int) = numeric(address, prefixLength)

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int) = numeric(address, prefixLength)

    @Implementation
    protected fun addDnsServer(address: String) = numeric(address)

    @Implementation
    protected fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.open(
        File.createTempFile("tun", null).apply { deleteOnExit() },
        ParcelFileDescriptor.MODE_READ_WRITE,
    )
}
