/*
 * The program's side of NewPipe's extractor: readies it, reads one video's info, picks the audio
 * or video stream to play from it, tells a video id from a link, and the two text helpers every
 * YouTube search shares: tidy splits an upload's title into song and artist, same says whether two
 * title/artist pairs name the same song. A failed read goes to failed and gives null.
 */
package app.ink.music

import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.services.youtube.YoutubeService
import org.schabi.newpipe.extractor.stream.MediaFormat
import org.schabi.newpipe.extractor.stream.StreamInfo

object Pipe {
    /** Told of every video NewPipe couldn't read, with why. */
    @Volatile var failed: (String, Throwable) -> Unit = { _, _ -> }

    @Volatile private var service: YoutubeService? = null

    /** Readies the extractor once; every read calls it first, and a failure is the caller's. */
    fun init() {
        if (service == null) synchronized(this) { if (service == null) service = ServiceList.YouTube }
    }

    /** One video's info, or null when NewPipe can't read it. */
    fun streamInfo(vid: String): StreamInfo? = runCatching {
        init()
        StreamInfo.getInfo(ServiceList.YouTube, "https://www.youtube.com/watch?v=$vid")
    }.onFailure { failed(vid, it) }.getOrNull()

    /**
     * The audio to play and its mime type. A speaker gets m4a, which every speaker plays; small
     * takes the lowest bitrate, else the highest.
     */
    fun audio(info: StreamInfo, forSpeaker: Boolean, small: Boolean): Pair<String, String>? {
        val all = info.audioStreams.filter { it.content.isNotEmpty() }
            .filter { !forSpeaker || it.format == MediaFormat.M4A }
        val a = if (small) all.minByOrNull { it.averageBitrate } else all.maxByOrNull { it.averageBitrate }
        return a?.let { it.content to (it.format?.mimeType ?: "audio/mp4") }
    }

    /** A picture stream of at most 720 lines, mp4 first, and the sound to go with it. */
    fun video(info: StreamInfo): Pair<String, String>? {
        val v = info.videoOnlyStreams.filter { it.content.isNotEmpty() && it.height in 1..720 }
            .sortedWith(compareByDescending<org.schabi.newpipe.extractor.stream.VideoStream> { it.height }
                .thenBy { if (it.format == MediaFormat.MPEG_4) 0 else 1 })
            .firstOrNull() ?: return null
        val a = audio(info, false, false) ?: return null
        return v.content to a.first
    }

    /** The largest thumbnail. */
    fun best(thumbnails: List<Image>): String? =
        thumbnails.maxByOrNull { it.width.toLong() * it.height }?.url?.takeIf { it.isNotEmpty() }

    /** The video id in a watch, short or youtu.be link; the last path part otherwise. */
    fun videoId(url: String): String =
        Regex("(?:[?&]v=|youtu\\.be/|/shorts/|/embed/)([A-Za-z0-9_-]{11})").find(url)?.groupValues?.get(1)
            ?: url.substringAfterLast('/').substringBefore('?')

    /** Marks an upload carries besides the song's name: "(Official Video)", "[Lyrics]", "| 4K". */
    private val MARKS = Regex(
        "(?i)\\s*[(\\[][^)\\]]*\\b(official|video|audio|lyrics?|visuali[sz]er|hd|hq|4k|remastered|m/?v)\\b[^)\\]]*[)\\]]" +
            "|\\s*\\|\\s*(official|lyrics?|audio|video|4k|hd)\\b.*$")

    /** Dashes between an artist and a song. */
    private val DASH = Regex("\\s+[-–—]\\s+")

    /**
     * The song and the artist an upload stands for. "Artist - Song (Official Video)" by a label
     * gives ("Song", "Artist"); "Song" by "Artist - Topic" gives ("Song", "Artist").
     */
    fun tidy(name: String, uploader: String): Pair<String, String> {
        val by = uploader.removeSuffix(" - Topic").removeSuffix("VEVO").removeSuffix(" Official").trim()
        var title = MARKS.replace(name, "").trim()
        val parts = title.split(DASH, limit = 2)
        if (parts.size == 2 && parts[0].isNotBlank() && parts[1].isNotBlank()) {
            title = MARKS.replace(parts[1], "").trim().removeSurrounding("\"")
            return title to parts[0].trim()
        }
        return title.removeSurrounding("\"") to by
    }

    /** A name reduced to letters and digits, brackets and featured guests left out. */
    private fun plain(s: String): String = Curation.folded(s)
        .replace(Regex("\\s*[(\\[].*?[)\\]]"), "")
        .replace(Regex("\\s+(feat\\.?|ft\\.?|featuring)\\s.*$"), "")
        .filter { it.isLetterOrDigit() }

    /** Each name in a credit. */
    private fun credits(s: String): List<String> =
        s.split(Regex("(?i)\\s*(,|&|\\band\\b|\\bfeat\\.?|\\bft\\.?|\\bx\\b|\\bwith\\b)\\s*"))
            .map { plain(it) }.filter { it.isNotEmpty() }

    /** Whether two title/artist pairs name the same song: one title is the other, or begins it,
     *  and the credits share a name. */
    fun same(title: String, artist: String, wantTitle: String, wantArtist: String): Boolean {
        val a = plain(title)
        val b = plain(wantTitle)
        if (a.isEmpty() || b.isEmpty()) return false
        val titled = a == b || (minOf(a.length, b.length) >= 4 && (a.startsWith(b) || b.startsWith(a)))
        if (!titled) return false
        val mine = credits(artist)
        val theirs = credits(wantArtist)
        if (mine.isEmpty() || theirs.isEmpty()) return true
        return mine.any { m -> theirs.any { t -> m == t || m.contains(t) || t.contains(m) } }
    }
}
