package tv.lumen.browse.core

import java.net.Inet4Address
import java.net.InetAddress
import okhttp3.Dns

/**
 * Orders resolved IPv4 addresses before IPv6 ones.
 */
class IPv4FirstDns(private val delegate: Dns = Dns.SYSTEM) : Dns {
    /**
     * sortedBy is stable, so each address family keeps the delegate's order; lookup failures
     * propagate unchanged.
     */
    override fun lookup(hostname: String): List<InetAddress> =
        delegate.lookup(hostname).sortedBy { if (it is Inet4Address) 0 else 1 }
}
