/*
 * Reads a song's audio address straight from YouTube's player API, without NewPipe (whose
 * stand-in takes the whole answer from here: every format with its address). Unsigned, it
 * asks as the VR app first (whose addresses come plain) and then as the music web player; with an
 * account's client it asks as that account. Addresses that come ciphered, and the "n" part that
 * slows a stream down, are solved by the given TubeJs against YouTube's current player script,
 * which is kept in [dir]. Every failure is logged and gives null.
 */
package app.ink.music

import java.io.File
import org.json.JSONObject

class TubeStream(private val js: TubeJs, private val dir: File, private val tube: InnerTube? = null) {
    /** Where what happened goes. */
    var log: (String) -> Unit = {}

    /** An address to play and how it was read. */
    class Got(val url: String, val how: String)

    private class Player(val url: String, val code: String, val sts: Int?, val at: Long)

    @Volatile private var player: Player? = null

    private val clients = if (tube != null) listOf(InnerTube.WEB_REMIX) else listOf(InnerTube.ANDROID_VR, InnerTube.WEB_REMIX)

    /** The best audio of video [id]. */
    fun stream(id: String): Got? = clients.firstNotNullOfOrNull { c ->
        runCatching { read(id, c) }.onFailure { log("$id as ${c.name}: $it") }.getOrNull()
    }

    /** The player's answer for a video, its formats, and the address of one of them (null when it can't be solved). */
    class Answer(val json: JSONObject, val formats: List<JSONObject>, val address: (JSONObject) -> String?)

    /** The player's answer for video [id], as the first client it plays for. */
    fun answer(id: String): Answer? = clients.firstNotNullOfOrNull { c ->
        runCatching { answer(id, c) }.onFailure { log("$id as ${c.name}: $it") }.getOrNull()
    }

    private fun read(id: String, client: InnerTube.Client): Got? {
        val a = answer(id, client) ?: return null
        val audio = a.formats.filter { it.optString("mimeType").startsWith("audio/") }
            .sortedByDescending { it.optInt("bitrate") }
        for (f in audio) {
            val url = a.address(f) ?: continue
            return Got(url, "${client.name.lowercase()} itag ${f.optInt("itag")}")
        }
        log("$id as ${client.name}: no audio it could use")
        return null
    }

    private fun answer(id: String, client: InnerTube.Client): Answer? {
        // only the web player's addresses need its script
        val p = if (client === InnerTube.WEB_REMIX) player() else null
        val body = JSONObject().put("videoId", id).put("contentCheckOk", true).put("racyCheckOk", true)
        p?.sts?.let { body.put("playbackContext", JSONObject().put("contentPlaybackContext", JSONObject().put("signatureTimestamp", it))) }
        val pot = if (p != null) js.poToken(id) else null
        pot?.let { body.put("serviceIntegrityDimensions", JSONObject().put("poToken", it)) }
        val r = (tube ?: InnerTube()).post("player", body, client)
        val status = r.optJSONObject("playabilityStatus")
        if (status?.optString("status") != "OK") {
            log("$id as ${client.name}: ${status?.optString("reason")?.ifEmpty { null } ?: status?.optString("status")}")
            return null
        }
        val formats = r.optJSONObject("streamingData")?.optJSONArray("adaptiveFormats") ?: return null
        return Answer(r, (0 until formats.length()).mapNotNull { formats.optJSONObject(it) }) { f ->
            address(f, p)?.let { if (pot != null) "$it&pot=${urlEncode(pot)}" else it }
        }
    }

    /** A format's address, deciphered and with its n solved when the player script is at hand. */
    private fun address(f: JSONObject, p: Player?): String? {
        val plain = f.optString("url")
        val cipher = f.optString("signatureCipher").ifEmpty { f.optString("cipher") }
        val parts = cipher.split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to it.substringAfter("=").urlDecode() }
        var url = plain.ifEmpty { parts["url"] ?: return null }
        val sig = parts["s"]
        val n = Regex("[?&]n=([^&]+)").find(url)?.groupValues?.get(1)?.urlDecode()
        if (sig == null && (n == null || p == null)) return url
        if (p == null) return null
        val (solvedSig, solvedN) = js.solve(p.url, p.code, sig, n) ?: (null to null)
        if (sig != null) url += "&${parts["sp"] ?: "signature"}=${urlEncode(solvedSig ?: return null)}"
        if (n != null && solvedN != null) url = url.replace(Regex("([?&])n=[^&]+"), "$1n=${urlEncode(solvedN)}")
        return url
    }

    /** YouTube's current player script, read again after an hour; kept on disk by its version. */
    private fun player(): Player {
        player?.takeIf { System.currentTimeMillis() - it.at < 3_600_000L }?.let { return it }
        val api = http("https://www.youtube.com/iframe_api", headers = mapOf("User-Agent" to InnerTube.WEB.agent)).text
        val version = Regex("player\\\\?/([0-9a-fA-F]{8})\\\\?/").find(api)?.groupValues?.get(1)
            ?: error("no player version in the iframe api")
        val url = "https://www.youtube.com/s/player/$version/player_ias.vflset/en_US/base.js"
        dir.mkdirs()
        val kept = File(dir, "player-$version.js")
        val code = if (kept.length() > 0) kept.readText() else {
            val r = http(url, headers = mapOf("User-Agent" to InnerTube.WEB.agent))
            if (r.code != 200) error("player script: ${r.code}")
            r.text.also { kept.writeText(it) }
        }
        dir.listFiles { f -> f.name.startsWith("player-") }?.sortedByDescending { it.lastModified() }?.drop(3)?.forEach { it.delete() }
        val sts = Regex("(?:signatureTimestamp|sts)\\s*:\\s*(\\d{5})").find(code)?.groupValues?.get(1)?.toInt()
        return Player(url, code, sts, System.currentTimeMillis()).also { player = it }
    }
}
