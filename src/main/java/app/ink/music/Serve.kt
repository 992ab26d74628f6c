/*
 * Serve lets other devices on the LAN play songs. start binds a server socket once, and a daemon
 * thread hands each accepted connection to a cached pool, where answer reads the request and
 * routes it by path. url, art, type and quality tell a player where each kind of song is and what
 * it is: local files and YouTube items point at this server under the shared base, while stations,
 * episodes and server songs point elsewhere. Every path must carry the random token, and every
 * reply closes its connection. start must run first, because base stays null until it does.
 */
package app.ink.music

import java.io.File
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.Collections
import java.util.concurrent.Executors

// Serves local songs, their cover art and YouTube redirects over HTTP
// on the LAN, behind a random token in every path.
object Serve {
	private var socket: ServerSocket? = null
	private var base: String? = null
	/**
	 * Twelve random bytes as 24 hex characters, made once per process, so links from an earlier
	 * run are answered with 404.
	 */
	private val token = ByteArray(12).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
	private val pool = Executors.newCachedThreadPool()

	// Binds the server once on a free port and sets the base address,
	// taken from the route toward the given address when there is one,
	// else from the best local address.
	@Synchronized
	fun start(toward: InetAddress? = null) {
		// Returns without binding anything when no IPv4 address can be found.
		val ip = (toward?.let { from(it) } ?: address()) ?: return
		// A later call reuses the bound socket and only refreshes base, so a new route or address
		// takes effect without a new port.
		val s = socket ?: run {
			val sk = runCatching { ServerSocket(0) }.getOrNull() ?: return
			socket = sk
			Thread({
				while (!sk.isClosed) {
					// A failed accept is retried for as long as the socket stays open.
					val k = runCatching { sk.accept() }.getOrNull() ?: continue
					pool.execute { answer(k) }
				}
			}, "serve").apply { isDaemon = true }.start()
			sk
		}
		base = "http://$ip:${s.localPort}/$token"
	}

	/**
	 * YouTube items come back through this server as "y" (redirect) or "p" (plain copy) with the
	 * id's prefix dropped. Local songs get "f" and have no URL until start has set base.
	 */
	fun url(s: Song, lossless: Boolean, plain: Boolean = false): String? = when {
		s.station || s.episode -> s.path
		s.tube -> base?.let { "$it/${if (plain) "p" else "y"}/${s.id.removePrefix("y")}" }
		s.server -> Server.account.value?.let {
			// Ask for the raw file when lossless, else mp3 at 320.
			if (lossless) Server.url(it, "stream", "id" to s.id.removePrefix("n"), "format" to "raw")
			else Server.url(it, "stream", "id" to s.id.removePrefix("n"), "format" to "mp3", "maxBitRate" to 320)
		}
		else -> base?.let { "$it/f/${s.id.removePrefix("l")}" }
	}

	/**
	 * Server songs without art, or with no account set, give null.
	 */
	fun art(s: Song): String? = when {
		s.station -> null
		s.tube || s.episode -> s.art
		s.server -> s.art?.let { art -> Server.account.value?.let { Server.url(it, "getCoverArt", "id" to art, "size" to 600) } }
		else -> base?.let { "$it/a/${s.id.removePrefix("l")}" }
	}

	// The MIME type of what is sent for the song.
	fun type(s: Song, lossless: Boolean): String = when {
		// Matches "aac" anywhere in the path or URL, not only at its end.
		s.station -> when { "aac" in s.path.lowercase() || ".m4a" in s.path.lowercase() -> "audio/aac"; else -> "audio/mpeg" }
		s.episode -> when {
			// The query string is cut off before the extension check, so ".../ep.m4a?x=1" gives
			// audio/mp4.
			s.path.substringBefore('?').lowercase().let { it.endsWith(".m4a") || it.endsWith(".mp4") || it.endsWith(".aac") } -> "audio/mp4"
			else -> "audio/mpeg"
		}
		s.tube -> "audio/mp4"
		s.server && !lossless -> "audio/mpeg"
		else -> mime(s.format)
	}

	private fun mime(format: String) = when (format.lowercase()) {
		"flac" -> "audio/flac"
		"wav" -> "audio/wav"
		"aiff", "aif" -> "audio/aiff"
		"m4a", "alac", "aac" -> "audio/mp4"
		"mp3" -> "audio/mpeg"
		"opus", "ogg", "oga" -> "audio/ogg"
		else -> "application/octet-stream"
	}

	// The quality label of what is sent for the song.
	fun quality(s: Song, lossless: Boolean): String = when {
		s.station -> "radio"
		s.episode -> "podcast"
		s.tube -> "aac"
		s.server && !lossless -> "mp3 320"
		else -> s.quality
	}

	// Connecting a UDP socket sends no packet but picks the route, and
	// with it the local address toward there.
	private fun from(there: InetAddress): String? = runCatching {
		// A wildcard local address means no route was chosen, and it gives null.
		DatagramSocket().use { it.connect(there, 9); (it.localAddress as? Inet4Address)?.takeIf { a -> !a.isAnyLocalAddress }?.hostAddress }
	}.getOrNull()

	fun local(): InetAddress? = address()?.let { InetAddress.getByName(it) }

	fun address(): String? = addresses().firstOrNull()

	// Every IPv4 address on an interface that is up, best first: real
	// interfaces before virtual ones, the routed address first, private
	// ranges before public ones, point-to-point links last.
	fun addresses(): List<String> = runCatching {
		// The address on the route toward this public address sorts ahead of others that tie on
		// the first key.
		val out = from(InetAddress.getByName("1.1.1.1"))
		Collections.list(NetworkInterface.getNetworkInterfaces())
			.filter { it.isUp && !it.isLoopback && !it.isVirtual }
			.flatMap { n -> Collections.list(n.inetAddresses).filterIsInstance<Inet4Address>().filter { !it.isLinkLocalAddress && !it.isAnyLocalAddress }.map { n to it } }
			.sortedWith(compareBy({ madeUp(it.first) }, { it.second.hostAddress != out }, { !it.second.isSiteLocalAddress }, { it.first.isPointToPoint }))
			.map { it.second.hostAddress }.distinct()
	}.getOrElse { emptyList() }

	// Whether the interface is, by its name, a hypervisor adapter, a
	// tunnel, a VPN or a bridge.
	private fun madeUp(n: NetworkInterface) = listOf("vethernet", "hyper-v", "virtualbox", "vmware", "vmnet", "vbox", "wsl", "docker", "podman", "virbr", "veth", "tap-", "tun", "wireguard", "tailscale", "zerotier", "hamachi", "vpn", "npcap", "bluetooth", "utun", "bridge").any { ("${n.displayName ?: ""} ${n.name ?: ""}").lowercase().contains(it) }

	private fun answer(k: Socket) = runCatching {
		// A request that sends nothing gives the thread back after
		// fifteen seconds instead of keeping it for as long as the
		// socket is left open.
		k.soTimeout = 15_000
		k.use { sock ->
		val input = sock.getInputStream().bufferedReader()
		// The request line "GET /<token>/f/12 HTTP/1.1" splits into method, path and version; a
		// connection that sends no line at all is closed without a reply.
		val parts = (input.readLine() ?: return@runCatching).split(' ')
		val head = parts.getOrNull(0) == "HEAD"
		var range: String? = null
		while (true) {
			val h = input.readLine() ?: break
			if (h.isEmpty()) break
			// Headers are read up to the blank line; only Range is kept, and a later Range header
			// replaces an earlier one.
			if (h.startsWith("range:", ignoreCase = true)) range = h.substringAfter(':').trim()
		}
		val path = parts.getOrNull(1).orEmpty().split('/').filter { it.isNotEmpty() }
		val out = sock.getOutputStream()
		// Empty segments are dropped, so "/<token>//f/12/" still gives three parts.
		if (path.size != 3 || path[0] != token) return@runCatching status(out, 404)
		if (path[1] == "y") return@runCatching tube(out, path[2])
		// A plain copy of a stream. The name is checked before it is
		// used, since it comes from a socket.
		if (path[1] == "p") {
			if (!path[2].all { it.isLetterOrDigit() || it == '-' || it == '_' }) return@runCatching status(out, 404)
			Log.d("serve: ${path[2]} plain${range?.let { " $it" }.orEmpty()}")
			return@runCatching Plain.of(path[2])?.let { send(out, it, "audio/mp4", range, head) } ?: status(out, 404)
		}
		// Library ids for local songs carry the "l" prefix that url strips off.
		val s = Library.song("l${path[2]}")
		when {
			// Only local songs are served from disk; any other kind is refused here.
			s == null || s.server || s.tube || s.station -> status(out, 404)
			path[1] == "f" -> file(out, s, range, head)
			path[1] == "a" -> cover(out, s, head)
			else -> status(out, 404)
		}
		}
	}

	// Redirects to the YouTube stream rather than carrying its bytes.
	private fun tube(out: OutputStream, video: String) {
		if (!video.all { it.isLetterOrDigit() || it == '-' || it == '_' }) return status(out, 404)
		val link = YouTube.stream("y$video", true) ?: return status(out, 404)
		Log.d("serve: $video sent on")
		out.write("HTTP/1.1 302 Found\r\nLocation: $link\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
		out.flush()
	}

	private fun file(out: OutputStream, s: Song, range: String?, head: Boolean) {
		val f = File(s.path).takeIf { it.isFile } ?: return status(out, 404)
		send(out, f, mime(s.format), range, head)
	}

	private fun send(out: OutputStream, f: File, type: String, range: String?, head: Boolean) = RandomAccessFile(f, "r").use { raf ->
		val size = raf.length()
		var from = 0L
		var to = size - 1
		// Only a bytes= range is honoured; anything else sends the
		// whole file.
		val partial = range?.startsWith("bytes=") == true
		if (partial) {
			// Only the first range of a list is used. For a 1000-byte file, "bytes=100-" sends 100
			// to 999, "bytes=-300" sends 700 to 999, and "bytes=0-5000" is clamped to 0 to 999.
			val p = range.removePrefix("bytes=").substringBefore(',').split('-')
			val a = p.getOrNull(0).orEmpty()
			val b = p.getOrNull(1).orEmpty()
			if (a.isEmpty()) from = (size - (b.toLongOrNull() ?: 0)).coerceAtLeast(0)
			else { from = a.toLongOrNull() ?: 0; to = b.toLongOrNull()?.coerceAtMost(size - 1) ?: (size - 1) }
			// A start at or past the end, e.g. "bytes=1000-" on that file, gives 416; an empty
			// file does the same for any bytes= range.
			if (from > to || from >= size) return@use status(out, 416)
		}
		// Without a range this is the whole file, and an empty file gets a 200 with Content-Length
		// 0.
		val length = to - from + 1
		out.write(buildString {
			append(if (partial) "HTTP/1.1 206 Partial Content\r\n" else "HTTP/1.1 200 OK\r\n")
			append("Content-Type: $type\r\nAccept-Ranges: bytes\r\nContent-Length: $length\r\n")
			append("Access-Control-Allow-Origin: *\r\nConnection: close\r\n")
			if (partial) append("Content-Range: bytes $from-$to/$size\r\n")
			append("\r\n")
		}.toByteArray())
		// HEAD gets the headers only.
		if (head) return@use out.flush()
		raf.seek(from)
		val buf = ByteArray(65536)
		var left = length
		while (left > 0) {
			// Reads never go past the bytes still owed, so the body matches Content-Length unless
			// the file shrinks, which ends the loop early.
			val n = raf.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
			if (n <= 0) break
			out.write(buf, 0, n)
			left -= n
		}
		out.flush()
	}

	private fun cover(out: OutputStream, s: Song, head: Boolean) {
		// Songs with no cover as JPEG get 404.
		val jpg = Covers.jpeg(s) ?: return status(out, 404)
		out.write("HTTP/1.1 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: ${jpg.size}\r\nAccess-Control-Allow-Origin: *\r\nConnection: close\r\n\r\n".toByteArray())
		if (!head) out.write(jpg)
		out.flush()
	}

	private fun status(out: OutputStream, code: Int) {
		// Codes other than 404 and 416 are labelled "Error".
		val what = when (code) { 404 -> "Not Found"; 416 -> "Range Not Satisfiable"; else -> "Error" }
		out.write("HTTP/1.1 $code $what\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
		out.flush()
	}
}
