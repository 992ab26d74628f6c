/*
 * Plain YouTube (not YouTube Music) through the same API as InnerTube, with the web client: a
 * channel's latest uploads, page by page; a search for videos; the channels that carry an
 * artist's music videos; and whether an upload is one. A failed read of uploads or channels gives
 * an empty list, so one dead channel costs only itself; a failed search throws.
 */
package app.ink.music

import org.json.JSONObject

object TubeVideos {
    /** An upload, [days] old; [seconds] is 0 when the length isn't shown. */
    data class Upload(val id: String, val title: String, val days: Int, val seconds: Int)

    /** A channel; own when it is the artist's own rather than a label's or VEVO's. */
    data class Channel(val id: String, val name: String, val own: Boolean)

    /** A video found by a search. */
    data class Hit(val id: String, val title: String, val channel: String, val seconds: Int)

    /** The channel page's videos tab. */
    private const val VIDEOS = "EgZ2aWRlb3PyBgQKAjoA"
    private const val ONLY_VIDEOS = "EgIQAQ=="
    private const val ONLY_CHANNELS = "EgIQAg=="

    private val tube = InnerTube()

    private fun post(endpoint: String, body: JSONObject) = tube.post(endpoint, body, InnerTube.WEB)

    /** A channel's uploads, newest first, [pages] pages of them (about thirty a page). */
    fun uploads(channelId: String, pages: Int = 1): List<Upload> = runCatching {
        val out = mutableListOf<Upload>()
        var page: JSONObject? = post("browse", JSONObject().put("browseId", channelId).put("params", VIDEOS))
        var read = 0
        while (page != null && read < pages) {
            out += InnerTube.all(page, "videoRenderer").mapNotNull { v ->
                val id = v.optString("videoId").ifEmpty { return@mapNotNull null }
                Upload(id, InnerTube.text(v.opt("title")), days(InnerTube.text(v.opt("publishedTimeText"))),
                    InnerTube.seconds(InnerTube.text(v.opt("lengthText"))))
            }
            read++
            val token = next(page) ?: break
            page = if (read < pages) post("browse", JSONObject().put("continuation", token)) else null
        }
        out.distinctBy { it.id }
    }.onFailure { Log.d("youtube uploads $channelId: $it") }.getOrDefault(emptyList())

    /** Videos for a query, in YouTube's order. */
    fun search(q: String): List<Hit> =
        InnerTube.all(post("search", JSONObject().put("query", q).put("params", ONLY_VIDEOS)), "videoRenderer").mapNotNull { v ->
            val id = v.optString("videoId").ifEmpty { return@mapNotNull null }
            Hit(id, InnerTube.text(v.opt("title")),
                InnerTube.text(v.opt("ownerText")).ifEmpty { InnerTube.text(v.opt("longBylineText")) },
                InnerTube.seconds(InnerTube.text(v.opt("lengthText"))))
        }

    /**
     * The channels with an artist's videos: the artist's own channel [id] (unless it is an
     * auto-made "- Topic" one), and channels found under the name, as is or with VEVO after it.
     */
    fun channelsOf(name: String, id: String): List<Channel> = runCatching {
        val out = mutableListOf<Channel>()
        val own = InnerTube.first(post("browse", JSONObject().put("browseId", id)), "channelMetadataRenderer")
            ?.optString("title").orEmpty()
        if (own.isNotEmpty() && !own.endsWith(" - Topic")) out += Channel(id, own, true)
        val want = Curation.folded(name).filter { it.isLetterOrDigit() }
        InnerTube.all(post("search", JSONObject().put("query", name).put("params", ONLY_CHANNELS)), "channelRenderer")
            .forEach { c ->
                val title = InnerTube.text(c.opt("title"))
                val plain = Curation.folded(title).filter { it.isLetterOrDigit() }
                if (plain == want || plain == want + "vevo" || plain == want + "official")
                    out += Channel(c.optString("channelId"), title, !plain.endsWith("vevo"))
            }
        out.filter { it.id.startsWith("UC") }.distinctBy { it.id }.take(3)
    }.onFailure { Log.d("youtube channels of $name: $it") }.getOrDefault(emptyList())

    /** Titles that are no music video. */
    private val NOT = Regex(
        "(?i)\\b(teaser|trailer|behind the scenes|making of|interview|reaction|shorts?|tour|announcement|" +
            "live (at|from|in|on)|podcast|episode|unboxing|q&a|vlog|lyrics?|visuali[sz]er|audio)\\b|#shorts")

    /** Titles that say they are one. */
    private val VIDEO = Regex("(?i)\\b(official (music )?video|music video|official visual|official film|m/?v)\\b")

    /**
     * Whether an upload is one of the artist's music videos: one to fifteen minutes (or of unknown
     * length), said to be a video (or, on their own channel, titled "Artist - Song"), and naming
     * the artist when the channel isn't theirs.
     */
    fun isVideo(u: Upload, name: String, c: Channel): Boolean {
        if (u.seconds != 0 && u.seconds !in 60..900) return false
        if (NOT.containsMatchIn(u.title)) return false
        if (!c.own && !Curation.folded(u.title).contains(Curation.folded(name))) return false
        return VIDEO.containsMatchIn(u.title) || (c.own && Regex("\\s[-–—]\\s").containsMatchIn(u.title))
    }

    /** The days in "3 weeks ago" or "Streamed 2 days ago"; 0 for today or when not said. */
    private fun days(ago: String): Int {
        val m = Regex("(\\d+)\\s+(second|minute|hour|day|week|month|year)").find(ago) ?: return 0
        val n = m.groupValues[1].toInt()
        return n * when (m.groupValues[2]) { "day" -> 1; "week" -> 7; "month" -> 30; "year" -> 365; else -> 0 }
    }

    private fun next(page: JSONObject): String? =
        InnerTube.first(InnerTube.first(page, "continuationItemRenderer"), "continuationCommand")
            ?.optString("token")?.takeIf { it.isNotEmpty() }
}
