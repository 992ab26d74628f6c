/*
 * Stand-in for NewPipe's extractor (not the library): a search and what it found. It asks YouTube
 * through the program's own clients: the music filters (and "all") as YouTube Music's search
 * (InnerTube), "videos" as plain YouTube's (TubeVideos); a failure throws ExtractionException.
 */
package org.schabi.newpipe.extractor.search

import app.ink.music.InnerTube
import app.ink.music.InnerTube.Kind
import app.ink.music.TubeVideos
import app.ink.music.tubeAlbum
import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.StreamingService
import org.schabi.newpipe.extractor.channel.ChannelInfoItem
import org.schabi.newpipe.extractor.exceptions.reading
import org.schabi.newpipe.extractor.images
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler
import org.schabi.newpipe.extractor.playlist.PlaylistInfoItem
import org.schabi.newpipe.extractor.stream.StreamInfoItem
import org.schabi.newpipe.extractor.stream.item

class SearchInfo(val relatedItems: List<InfoItem>) {
    companion object {
        /** The kind each music filter asks YouTube Music for; "all" asks for every kind. */
        private val KINDS = mapOf(
            "music_songs" to Kind.SONG, "music_albums" to Kind.RECORD,
            "music_artists" to Kind.ARTIST, "music_playlists" to Kind.PLAYLIST,
        )

        @JvmStatic
        fun getInfo(service: StreamingService, query: SearchQueryHandler): SearchInfo = reading("search \"${query.searchString}\"") {
            val q = query.searchString
            if ("videos" in query.contentFilters) return@reading SearchInfo(TubeVideos.search(q).map {
                StreamInfoItem("https://www.youtube.com/watch?v=${it.id}", it.title,
                    listOf(Image("https://i.ytimg.com/vi/${it.id}/hqdefault.jpg", 360, 480)), it.channel, it.seconds.toLong())
            })
            val kind = query.contentFilters.firstNotNullOfOrNull { KINDS[it] }
            val tube = InnerTube()
            val r = tube.search(q, kind)
            val songs = InnerTube.all(r, "musicResponsiveListItemRenderer").mapNotNull(tube::track).associateBy { it.videoId }
            SearchInfo(tube.itemsIn(r).filter { kind == null || it.kind == kind }.mapNotNull { i ->
                when (i.kind) {
                    Kind.SONG, Kind.VIDEO -> songs[i.id]?.let(::item)
                    Kind.ARTIST -> ChannelInfoItem("https://www.youtube.com/channel/${i.id}", i.title, images(i.art))
                    else -> tubeAlbum(i)?.let { PlaylistInfoItem(it.url, it.title, images(it.art), it.artist) }
                }
            }.distinctBy { it.url })
        }
    }
}
