/*
 * Identifies songs by decoding twelve seconds of audio at 16 kHz, turning it into 16-bit samples,
 * fingerprinting them and posting the fingerprint to Shazam. `of` looks in the shared map first.
 * Otherwise it calls `at`, which decodes the audio and hands the signature to `ask`, then stores
 * the answer, null included, and rewrites the whole cache file. The map is read from that file
 * once, on first use, and is synchronized so concurrent callers share it.
 */
package app.ink.music

import java.io.File

// Identifies a song by sending an audio fingerprint of a short stretch of it to Shazam.
// Results are kept per song id and persisted to the cache.
object Recognize {

    data class Found(val title: String, val artist: String, val album: String?)

    // The songs already identified, by song id, persisted to the cache so they survive restarts.
    // A null means Shazam heard it and placed nothing.
    private val file get() = File(Home.cache, "recognized.json")

    /**
     * A missing or unreadable file leaves the map empty because runCatching swallows the failure,
     * and entries parsed before a failure are kept.
     */
    private val kept: MutableMap<String, Found?> by lazy {
        val held = HashMap<String, Found?>()
        runCatching {
            val o = org.json.JSONObject(readText(file))
            for (key in o.keys()) held[key] = o.optJSONObject(key)?.let {
                // An empty album string is read back as null, matching how `of` writes a missing
                // album.
                Found(it.getString("t"), it.getString("a"), it.optString("r").ifEmpty { null })
            }
        }
        java.util.Collections.synchronizedMap(held)
    }

    // What `song` is, judged from twelve seconds starting a third of the way through it.
    fun of(song: Song): Found? {
        // This checks containsKey rather than null, so a cached null answer is returned without
        // asking again.
        if (kept.containsKey(song.id)) return kept[song.id]
        // With no location to play from there is no answer, and nothing is cached.
        val in_ = Player.where(song).ifEmpty { return null }
        // A 180000 ms song is sampled from 180 * 0.33 = 59.4 seconds.
        val heard = at(in_, (song.duration / 1000.0 * 0.33).coerceAtLeast(0.0))
        kept[song.id] = heard
        runCatching {
            val o = org.json.JSONObject()
            // Iterating a synchronized map needs its lock. The whole map is serialized and
            // written, not just the new entry, and a failed write is ignored.
            synchronized(kept) { for ((k, v) in kept) {
                o.put(k, if (v != null) org.json.JSONObject().put("t", v.title).put("a", v.artist).put("r", v.album ?: "") else org.json.JSONObject.NULL)
            } }
            Home.write(file, o.toString())
        }
        return heard
    }

    // Which song plays in the twelve seconds of `url` that start `from` seconds in, decoded at 16 kHz.
    fun at(url: String, from: Double): Found? {
        val decoded = Crossfade.decode(url, from.coerceAtLeast(0.0), 12.0, rate = 16000) ?: return null
        val pcm = decoded.first
        val i16 = java.nio.ByteBuffer.allocate(pcm.size * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        // Floats are clamped to -1..1 and scaled, so 0.5 becomes 16383.
        for (s in pcm) i16.putShort((s.coerceIn(-1f, 1f) * 32767).toInt().toShort())
        // The length is taken from the decoded count, so 192000 samples give 12000 ms. Any
        // exception is logged and yields null.
        return runCatching { ask(Signature.fromI16(i16.array()), pcm.size * 1000L / 16000) }
            .onFailure { Log.d("recognize: $it") }.getOrNull()
    }

    private fun ask(signature: String, ms: Long): Found? {
        val now = System.currentTimeMillis()
        val boxed = org.json.JSONObject()
            .put("geolocation", org.json.JSONObject().put("altitude", 300.0).put("latitude", 0.0).put("longitude", 0.0))
            .put("signature", org.json.JSONObject().put("samplems", ms).put("timestamp", now / 1000).put("uri", signature))
            .put("timestamp", now / 1000)
            .put("timezone", java.util.TimeZone.getDefault().id)
        val uuid = java.util.UUID.randomUUID().toString().uppercase()
        val where = "https://amp.shazam.com/discovery/v5/en/US/android/-/tag/$uuid/${java.util.UUID.randomUUID()}?sync=true&webv3=true&sampling=true&connected=&shazamapiversion=v3&sharehub=true&video=v3"
        val headers = mapOf(
            "Content-Type" to "application/json",
            "Content-Language" to "en_US",
            "User-Agent" to "Dalvik/2.1.0 (Linux; U; Android 6.0.1; SM-G920F Build/MMB29K)",
        )
        val r = http(where, "POST", headers, boxed.toString().encodeToByteArray())
        // A non-200 reply or a reply without a track gives null.
        if (r.code != 200) return null
        val track = org.json.JSONObject(r.text).optJSONObject("track") ?: return null
        // The album is the Album entry in the metadata of the first SONG section, or null if there
        // is none.
        val album = track.optJSONArray("sections")?.let { secs ->
            (0 until secs.length()).map { secs.getJSONObject(it) }
                .firstOrNull { it.optString("type") == "SONG" }?.optJSONArray("metadata")
                ?.let { meta -> (0 until meta.length()).map { meta.getJSONObject(it) }
                    .firstOrNull { it.optString("title") == "Album" }?.optString("text") }
        }
        val title = track.optString("title"); val artist = track.optString("subtitle")
        // A blank title counts as no match.
        return if (title.isBlank()) null else Found(title, artist, album)
    }
}
