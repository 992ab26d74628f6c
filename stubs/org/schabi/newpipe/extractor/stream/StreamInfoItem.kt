/*
 * Stand-in for NewPipe's extractor (not the library): a video found by a search or in a list.
 */
package org.schabi.newpipe.extractor.stream

import app.ink.music.InnerTube
import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.images

class StreamInfoItem(
    url: String, name: String, thumbnails: List<Image>,
    val uploaderName: String?, val duration: Long,
) : InfoItem(url, name, thumbnails)

/** A song as the program's YouTube Music client read it: its watch link, artists and length in seconds. */
internal fun item(t: InnerTube.Track) = StreamInfoItem(
    "https://www.youtube.com/watch?v=${t.videoId}", t.title, images(t.art), t.artists.joinToString(", "), t.seconds.toLong())
