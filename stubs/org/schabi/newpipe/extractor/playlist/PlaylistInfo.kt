/*
 * Stand-in for NewPipe's extractor (not the library): a playlist and its streams. This stand-in
 * can't read YouTube, so getInfo always throws.
 */
package org.schabi.newpipe.extractor.playlist

import org.schabi.newpipe.extractor.StreamingService
import org.schabi.newpipe.extractor.exceptions.cannotRead
import org.schabi.newpipe.extractor.stream.StreamInfoItem

class PlaylistInfo(val relatedItems: List<StreamInfoItem>) {
    companion object {
        @JvmStatic
        fun getInfo(service: StreamingService, url: String): PlaylistInfo = cannotRead("playlist $url")
    }
}
