/*
 * Stand-in for NewPipe's extractor (not the library): one video with its streams. It asks
 * YouTube's player through the program's own reader (TubeStream, with a solver that runs nothing,
 * so its plain addresses); a failure throws ExtractionException.
 */
package org.schabi.newpipe.extractor.stream

import app.ink.music.Home
import app.ink.music.InnerTube
import app.ink.music.Log
import app.ink.music.NoneTubeJs
import app.ink.music.Pipe
import app.ink.music.TubeStream
import java.io.File
import org.json.JSONObject
import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.StreamingService
import org.schabi.newpipe.extractor.exceptions.reading
import org.schabi.newpipe.extractor.images

class StreamInfo(
    val name: String?, val uploaderName: String?, val duration: Long, val thumbnails: List<Image>,
    val audioStreams: List<AudioStream>, val videoOnlyStreams: List<VideoStream>,
) {
    companion object {
        private val player by lazy {
            TubeStream(NoneTubeJs(), File(Home.cache, "tube-stream")).also { it.log = { s -> Log.d("newpipe stand-in: $s") } }
        }

        @JvmStatic
        fun getInfo(service: StreamingService, url: String): StreamInfo = reading("stream $url") {
            player.answer(Pipe.videoId(url))?.let { a ->
                val d = a.json.optJSONObject("videoDetails")
                fun format(f: JSONObject) = MediaFormat.values().firstOrNull { f.optString("mimeType").startsWith(it.mimeType) }
                fun of(kind: String) = a.formats.filter { it.optString("mimeType").startsWith(kind) }
                StreamInfo(
                    d?.optString("title"), d?.optString("author"), d?.optLong("lengthSeconds") ?: 0, images(InnerTube.art(d)),
                    of("audio/").mapNotNull { f -> a.address(f)?.let { AudioStream(it, format(f), f.optInt("bitrate")) } },
                    of("video/").mapNotNull { f -> a.address(f)?.let { VideoStream(it, format(f), f.optInt("height")) } },
                )
            }
        }
    }
}

/** A stream's container, as far as the program tells them apart. */
enum class MediaFormat(val mimeType: String) { MPEG_4("video/mp4"), WEBM("video/webm"), M4A("audio/mp4"), WEBMA("audio/webm") }

class AudioStream(val content: String, val format: MediaFormat?, val averageBitrate: Int)

class VideoStream(val content: String, val format: MediaFormat?, val height: Int)
