/*
 * Keeps Casting.found in step with mDNS services. Added services are resolved, resolved ones with
 * an IPv4 address become Speaker entries keyed by service name, and removed ones are deleted. Each
 * map change is posted to Casting.main, then casting.publish() runs.
 */
package app.ink.music

import java.net.InetSocketAddress
import javax.jmdns.JmDNS
import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceListener

class CastingServiceListener(
    private val jmdns: JmDNS,
    private val casting: Casting,
) : ServiceListener {

    override fun serviceAdded(e: ServiceEvent) {
        // The result arrives later through serviceResolved; 3000L is the timeout in milliseconds.
        jmdns.requestServiceInfo(e.type, e.name, 3000L)
    }

    override fun serviceRemoved(e: ServiceEvent) = Casting.main.post {
        Casting.found.remove(e.name)
        casting.publish()
    }

    override fun serviceResolved(e: ServiceEvent) {
        val info = e.info
        val ip = info.inet4Addresses.firstOrNull() ?: return
        // Any port other than 8009 marks the speaker as a group.
        val speaker = Casting.Speaker(
            key = e.name,
            name = info.getPropertyString("fn")?.trim() ?: e.name,
            group = info.port != 8009,
            address = InetSocketAddress(ip, info.port),
            model = info.getPropertyString("md")?.trim() ?: "",
        )
        Casting.main.post {
            Casting.found[e.name] = speaker
            casting.publish()
        }
    }
}
