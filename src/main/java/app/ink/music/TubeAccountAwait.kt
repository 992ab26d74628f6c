/*
 * Publishes a socket's handover address and link, announces it via dns-sd when Home.mac is set or
 * JmDNS otherwise, then refreshes them every five seconds for ten minutes.
 */
package app.ink.music

/** Advertise the handover, keep its shown address fresh, and drop it by
 *  itself if nobody comes within ten minutes. */
suspend fun TubeAccount.await(socket: java.net.ServerSocket) {
    runCatching {
        // Falls back to the local host address when Serve finds none.
        val ips = Serve.addresses().ifEmpty { listOf(java.net.InetAddress.getLocalHost().hostAddress) }
        at.value = "${ips.first()}:${socket.localPort}"
        link.value = Handover.link(code.value.orEmpty(), socket.localPort, ips.take(4))
        if (Home.mac) {
            announcing = java.lang.ProcessBuilder("/usr/bin/dns-sd", "-R", getName(),
                "_inkmusic._tcp", "local", socket.localPort.toString())
                .redirectErrorStream(true).redirectOutput(java.lang.ProcessBuilder.Redirect.DISCARD).start()
        } else dns = ips.take(3).mapNotNull { ip ->
            runCatching {
                // One JmDNS per address, at most three; each failure is logged and skipped.
                val d = javax.jmdns.JmDNS.create(java.net.InetAddress.getByName(ip))
                d.registerService(javax.jmdns.ServiceInfo.create("_inkmusic._tcp.local.",
                    getName(), socket.localPort, "ink music"))
                d
            }.onFailure { Log.d("handover dns $ip: $it") }.getOrNull()
        }
    }.onFailure { Log.d("handover dns: $it") }
    repeat(120) {
        kotlinx.coroutines.delay(5_000)
        val c = code.value
        // Stops polling once another socket has replaced this one or the code is cleared.
        if (server !== socket || c == null) return
        // refresh the shown address from the current ones
        val now = Serve.addresses()
        if (now.isNotEmpty()) {
            at.value = "${now.first()}:${socket.localPort}"
            link.value = Handover.link(c, socket.localPort, now.take(4))
        }
    }
    // Stops only if this socket is still the server, leaving a newer handover running.
    if (server === socket) stop()
}
