package app.ink.music

import javax.jmdns.JmDNS

/** Unregisters all services and closes the mDNS instance, ignoring any errors. */
internal fun stopDns(dns: JmDNS) { runCatching { dns.unregisterAllServices(); dns.close() } }
