/*
 * Stand-in for NewPipe's extractor (not the library): a playlist and its streams. It asks YouTube
 * Music through the program's own client (InnerTube): a list's songs, or a mix's ("RD" lists) queue;
 * a link without a list, or a failure, throws ExtractionException.
 */
package org.schabi.newpipe.extractor.playlist

import app.ink.music.InnerTube
import org.schabi.newpipe.extractor.StreamingService
import org.schabi.newpipe.extractor.exceptions.reading
import org.schabi.newpipe.extractor.stream.StreamInfoItem
import org.schabi.newpipe.extractor.stream.item

class PlaylistInfo(val relatedItems: List<StreamInfoItem>) {
    companion object {
        @JvmStatic
        fun getInfo(service: StreamingService, url: String): PlaylistInfo = reading("playlist $url") {
            val list = Regex("[?&]list=([^&]+)").find(url)?.groupValues?.get(1) ?: error("not a playlist link")
            val tracks = if (list.startsWith("RD")) InnerTube().queue(list, Regex("[?&]v=([^&]+)").find(url)?.groupValues?.get(1))
                else InnerTube().tracks("VL$list")
            PlaylistInfo(tracks.map(::item))
        }
    }
}
