/*
 * Shows the song playing here on Discord, while the Discord switch is on. The switch is kept as a
 * marker file, like the other switches. start() looks at what plays every two seconds and speaks
 * to the Discord app over its own local socket (discord-ipc-0): one handshake, then the song as
 * the activity, sent again only when the song or its place changes. With nothing playing, the
 * switch off or private listening on, the socket is closed, which takes the song off Discord.
 * Discord itself is the host program: nothing of it is here, and with it closed the next look
 * simply tries again.
 */
package app.ink.music

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.Channels
import java.nio.channels.SocketChannel
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

// The playing song as your Discord status.
object Discord {
    private val file = File(Home.dir, "discord")
    val on = MutableStateFlow(file.exists())

    /** The Discord application the status speaks as; empty = none, and nothing is sent. */
    @Volatile var client = ""

    fun set(to: Boolean) {
        on.value = to
        runCatching { if (to) file.writeText("") else file.delete() }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var started = false

    /** The open socket to Discord, its two ends; null while closed. */
    private var pipe: Pair<InputStream, OutputStream>? = null
    private var closer: AutoCloseable? = null
    private var told = ""
    /** The song id and start time last shown. */
    private var shown: Pair<String, Long>? = null

    fun start() {
        if (started) return
        started = true
        scope.launch {
            while (true) {
                // A failure is told once, not every two seconds while Discord stays closed.
                runCatching { look() }.onFailure { if ("$it" != told) Log.d("discord: $it"); told = "$it"; close() }
                delay(2000)
            }
        }
    }

    private fun look() {
        val n = Player.now.value
        if (!on.value || Private.on.value || client.isBlank() || n == null || !n.playing) { close(); return }
        // A seek moves the start, so a start that moved more than 3 seconds is sent again.
        val startAt = System.currentTimeMillis() - Player.position.value
        val was = shown
        if (pipe != null && was != null && was.first == n.song.id && kotlin.math.abs(was.second - startAt) < 3000) return
        if (pipe == null) open()
        // Milliseconds since 1970; Discord counts the time from them.
        val times = JSONObject().put("start", startAt)
        if (n.duration > 0) times.put("end", startAt + n.duration)
        val activity = JSONObject()
            .put("details", n.song.title.take(128))
            .put("state", "by ${n.song.artist}".take(128))
            .put("timestamps", times)
        send(1, JSONObject().put("cmd", "SET_ACTIVITY").put("nonce", UUID.randomUUID().toString())
            .put("args", JSONObject().put("pid", ProcessHandle.current().pid()).put("activity", activity)))
        val (_, reply) = read()
        if (reply.optString("evt") == "ERROR") error(reply.optJSONObject("data")?.optString("message") ?: "refused")
        shown = n.song.id to startAt
    }

    /** Connects to the first Discord socket there is and says hello. */
    private fun open() {
        if (Home.windows) {
            val f = RandomAccessFile("\\\\.\\pipe\\discord-ipc-0", "rw")
            closer = f; pipe = FileInputStream(f.fd) to FileOutputStream(f.fd)
        } else {
            val dirs = listOf("XDG_RUNTIME_DIR", "TMPDIR", "TMP", "TEMP").mapNotNull { System.getenv(it) } + "/tmp"
            val at = dirs.map { File(it, "discord-ipc-0") }.firstOrNull { it.exists() } ?: error("discord isn't open")
            val c = SocketChannel.open(StandardProtocolFamily.UNIX)
            closer = c
            c.connect(UnixDomainSocketAddress.of(at.path))
            pipe = Channels.newInputStream(c) to Channels.newOutputStream(c)
        }
        send(0, JSONObject().put("v", 1).put("client_id", client))
        val (op, hello) = read()
        if (op != 1) error(hello.optString("message", "discord said no"))
        Log.d("discord: ready as ${hello.optJSONObject("data")?.optJSONObject("user")?.optString("username")}")
    }

    /** One frame: its op code and length, little-endian, then the JSON. */
    private fun send(op: Int, o: JSONObject) {
        val b = o.toString().toByteArray()
        val out = pipe!!.second
        out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(op).putInt(b.size).array())
        out.write(b); out.flush()
    }

    private fun read(): Pair<Int, JSONObject> {
        val input = pipe!!.first
        val head = ByteBuffer.wrap(input.readNBytes(8)).order(ByteOrder.LITTLE_ENDIAN)
        if (head.remaining() < 8) error("discord closed")
        val op = head.int
        val body = input.readNBytes(head.int)
        return op to JSONObject(String(body))
    }

    /** Closing takes the song off Discord. */
    private fun close() {
        runCatching { closer?.close() }
        closer = null; pipe = null; shown = null
    }
}
