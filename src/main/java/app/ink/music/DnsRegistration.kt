/*
 * Announces the sync server's port as an _inksync._tcp service under the account name, so peers
 * can find it on the local network.
 */
package app.ink.music

import java.net.InetAddress
import java.net.ServerSocket

import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo

internal fun SyncHub.registerDns(socket: ServerSocket) {
    // Failures are only logged and never reach the caller.
    runCatching {
        if (Home.mac) {
            // On macOS the service is announced through the system's dns-sd tool.
            announcing = ProcessBuilder("/usr/bin/dns-sd", "-R", TubeAccount.getName(), "_inksync._tcp", "local",
                "${socket.localPort}").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        } else {
            // Prefers the address from Serve.local and falls back to the host's own address.
            val ip = Serve.local() ?: InetAddress.getLocalHost()
            dns = JmDNS.create(ip).also {
                it.registerService(ServiceInfo.create("_inksync._tcp.local.", TubeAccount.getName(), socket.localPort, "ink music"))
            }
        }
    }.onFailure { Log.d("sync dns: $it") }
}
