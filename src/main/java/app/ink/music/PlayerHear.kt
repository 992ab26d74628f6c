/*
 * Asks mpv what it is really playing and publishes codec, depth, rate, channels, bitrate, gain and
 * source as Heard for the song.
 */
package app.ink.music

import kotlinx.coroutines.delay

internal suspend fun hear(s: Song, m: Mpv) {
    // The actual stream, asked of mpv. It takes a beat after the first sound to settle,
    // so ask twice.
    for (wait in listOf(400L, 2600L)) {
        delay(wait)
        // A later song in the spot means this check is stale, so it stops.
        if (Player._queue.value.getOrNull(Player.index)?.id != s.id) return
        // An unreported codec skips to the next wait; pcm_ names become wav, mp3float mp3, aac
        // names aac.
        val codec = m.get("audio-codec-name")
            ?.let { if (it.startsWith("pcm_")) "wav"
                    else if (it == "mp3float") "mp3" else if (it.startsWith("aac")) "aac" else it }
            ?: continue
        // The song's own depth wins; otherwise the first number in mpv's format, kept only for
        // lossless codecs up to 24, else 0.
        val bits = s.bits.takeIf { it > 0 }
            ?: m.get("audio-params/format")?.let { Regex("\\d+").find(it)?.value?.toIntOrNull() }
                   ?.takeIf { codec in Heard.LOSSLESS && it <= 24 }
            ?: 0
        // The track's own ReplayGain tag, when it exists; without one a station gets
        // no gain and anything else -7 dB.
        val db = m.get("current-tracks/audio/replaygain-album-gain")
            ?: m.get("current-tracks/audio/replaygain-track-gain")
        // A gain that won't parse counts as absent.
        val dn = db?.toFloatOrNull() ?: if (s.station) null else -7.0f
        // The later pass overwrites the earlier one; bitrate goes from bits per second to whole
        // kbps, and lossy codecs report depth 0.
        Player.heard.value = Heard(s.id, codec, if (codec in Heard.LOSSLESS) bits else 0,
            m.get("audio-params/samplerate")?.toIntOrNull() ?: s.rate,
            m.get("audio-params/channel-count")?.toIntOrNull() ?: 0,
            (m.get("audio-bitrate")?.toDoubleOrNull() ?: 0.0).div(1000).toInt(),
            if (s.server) "server" else if (s.tube) "youtube" else if (s.station) "station" else "computer", dn, Extensions.by(s))
    }
}
