/*
 * Stand-in for NewPipe's extractor (not the library): one video with its streams. This stand-in
 * can't read YouTube, so getInfo always throws.
 */
package org.schabi.newpipe.extractor.stream

import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.StreamingService
import org.schabi.newpipe.extractor.exceptions.cannotRead

class StreamInfo(
    val name: String?, val uploaderName: String?, val duration: Long, val thumbnails: List<Image>,
    val audioStreams: List<AudioStream>, val videoOnlyStreams: List<VideoStream>,
) {
    companion object {
        @JvmStatic
        fun getInfo(service: StreamingService, url: String): StreamInfo = cannotRead("stream $url")
    }
}

/** A stream's container, as far as the program tells them apart. */
enum class MediaFormat(val mimeType: String) { MPEG_4("video/mp4"), WEBM("video/webm"), M4A("audio/mp4"), WEBMA("audio/webm") }

class AudioStream(val content: String, val format: MediaFormat?, val averageBitrate: Int)

class VideoStream(val content: String, val format: MediaFormat?, val height: Int)
