/*
 * Builds a genre's pick list from hand-picked playlists on two services. Each genre key in BY maps
 * to an ordered list of Kept entries. songs fetches every list of the genre through the caller's
 * together runner, sending ids that start with "pl." to apple and the rest to SpotifyLists. It
 * then interleaves the results by position and drops repeats. apple scrapes the playlist web page
 * and reads the songs out of its embedded JSON, stopping at the list's budget.
 */
package app.ink.music

import org.json.JSONObject

/** The hand-picked lists behind each genre. A genre draws from Spotify playlists and Apple Music
 *  playlists alike; the songs of its lists are interleaved into one pick list, duplicates once. */
object GenreLists {

    // one list and its song budget: Apple ids start with "pl.", the rest are Spotify playlist ids
    class Kept(val id: String, val name: String, val max: Int = 40) { val apple get() = id.startsWith("pl.") }

    /**
     * Held apart from BY and referenced there. Order inside each list sets which list leads each
     * round of the interleave.
     */
    private val INDIE = listOf(Kept("37i9dQZF1DWWjGdmeTyeJ6", "fresh finds"),
                               Kept("37i9dQZF1DXdbXrPNafg9d", "all new indie"),
                               Kept("37i9dQZF1DWWEcRhUVtL8n", "indie pop"),
                               Kept("37i9dQZF1DXdwmD5Q7Gxah", "lorem"),
                               Kept("pl.cbb3df8d3dec44a09fd44a9c18583ef9", "breaking alternative"),
                               Kept("pl.132b9a231cbf464086b4f838b2726f94", "new in alternative"),
                               Kept("pl.0b593f1142b84a50a2c1e7088b3fb683", "alt ctrl"))

    /**
     * Keys are all lowercase because known and songs lowercase the genre before looking it up. A
     * list left at the default budget contributes at most 40 songs.
     */
    val BY: Map<String, List<Kept>> = mapOf(

        "indie & alternative" to INDIE,

        "dance & electronic" to listOf(
            Kept("37i9dQZF1DX4dyzvuaRJ0n", "mint"),
            Kept("37i9dQZF1DX8tZsk68tuDw", "dance rising"),
            Kept("pl.1ef14c917f3d47ad8cc496eb0535025b", "breaking electronic"),
            Kept("pl.77a913605bba4a968c5cb2b93d87b2ca", "breaking dance"),
            Kept("37i9dQZF1DXa8NOEUWPn9W", "housewerk"),
            Kept("pl.6bf4415b83ce4f3789614ac4c3675740", "dancexl"),
            Kept("37i9dQZF1DXbXD9pMSZomS", "lo-fi house"),
            Kept("37i9dQZF1DX0r3x8OtiwEM", "lowkey tech"),
            Kept("37i9dQZF1DX6J5NfMJS675", "techno bunker")
        ),

        "hip-hop" to listOf(
            Kept("37i9dQZF1DX0XUsuxWHRQd", "rapcaviar"),
            Kept("pl.abe8ba42278f4ef490e3a9fc5ec8e8c5", "rap life"),
            Kept("37i9dQZF1DX2RxBh64BHjQ", "most necessary"),
            Kept("pl.1fa57a04cd794a8aa482a3492f26fbcd", "new in hip-hop"),
            Kept("pl.87c7af5767764860a0e3368d0bef9a6f", "hip-hop hits")
        ),

        "r&b & soul" to listOf(
            Kept("37i9dQZF1DX4SBhb3fqCJd", "rnb x"),
            Kept("pl.c270d4d09b3c441783076160a6f8325e", "breaking r&b"),
            Kept("pl.baa060f67ea94488a6e0c7e90c8afdb0", "new in r&b")
        ),

        "jazz" to listOf(
            Kept("pl.ad678216ef504fabb74ec33c76dcefff", "jazz now"),
            Kept("37i9dQZF1DX0SM0LYsmbMT", "jazz vibes"),
            Kept("37i9dQZF1DWVqfgj8NZEp1", "coffee table jazz")
        ),

        "rock" to listOf(
            Kept("37i9dQZF1DWZryfp6NSvtz", "all new rock"),
            Kept("pl.03c1eea28c2b4f4c97b5d9b660e9f42e", "breaking rock"),
            Kept("pl.aea893d092ed40a393d217ced33bde62", "new in rock"),
            Kept("37i9dQZF1DXcF6B6QPhFDv", "marrow"),
            Kept("37i9dQZF1DWXRqgorJj26U", "rock classics", 20)                  // a shorter budget
        ),

        "folk & acoustic" to listOf(
            Kept("37i9dQZF1DXaUDcU6KDCj4", "fresh folk"),
            Kept("pl.522581bf8c264bafa742e75df9772078", "acoustic hits"),
            Kept("pl.b5e8dbe8a706496496e1292466839207", "acoustic chill")
        ),

        "pop" to listOf(
            Kept("37i9dQZF1DWUa8ZRTfalHk", "pop rising"),
            Kept("pl.5e279cbb888c4de5b446460fa09fce08", "breaking pop"),
            Kept("37i9dQZF1DXcBWIGoYBM5M", "today's top hits"),
            Kept("pl.f4d106fed2bd41149aaacabb233eb5eb", "today's hits"),
            Kept("pl.5ee8333dbe944d9f9151e97d92d1ead9", "a-list pop")
        ),

        "reggae & caribbean" to listOf(
            Kept("pl.93db219da1b547b6add3123f999a90ed", "breaking reggae"),
            Kept("pl.70e5370006504b09bff1119a281119f0", "all reggae"),
            Kept("37i9dQZF1DXbSbnqxMTGx9", "reggae classics", 20)                // a shorter budget
        ),

        "blues" to listOf(
            Kept("pl.e21e2b411a484d90b37b13c8b5316a45", "blues replay"),
            Kept("37i9dQZF1DXd9rSDyQguIk", "blues classics")
        ),

        "latin" to listOf(
            Kept("37i9dQZF1DX10zKzsJ2jva", "viva latino"),
            Kept("pl.4b364b8b182f4115acbf6deb83bd5222", "¡dale play!")
        ),

        "brazilian" to listOf(
            Kept("pl.274159fd15df4693956a99940aedcac9", "breaking brazilian rock and pop"),
            Kept("pl.b95308a1e2d446b681360718b8ac4fa2", "pop hits brazil")
        ),

        "african" to listOf(
            Kept("37i9dQZF1DWYkaDif7Ztbp", "african heat"),
            Kept("pl.a0794db8bc6f45888834fa708a674987", "africa now"),
            Kept("pl.dc349df19c6f410d874c197db63ecfed", "afrobeats hits")
        ),

        "classical" to listOf(
            Kept("pl.9dc583e20e344cc4bf7dc823abde7a2c", "classical hits"),
            Kept("37i9dQZF1DWWEJlAGA9gs0", "classical essentials"),
            Kept("37i9dQZF1DX4sWSpwq3LiO", "peaceful piano")
        ),

        "metal" to listOf(
            Kept("pl.4a5f397e3d334008be3ca6bdb62c6534", "breaking metal"),
            Kept("37i9dQZF1DWTcqUzwhNmKv", "kickass metal")
        ),

        "country & americana" to listOf(
            Kept("37i9dQZF1DX1lVhptIYRda", "hot country"),
            Kept("pl.87bb5b36a9bd49db8c975607452bfa2b", "today's country"),
            Kept("pl.09d2969fa441483eba00a5ec41e279eb", "americana essentials")
        ),

        "k-pop" to listOf(
            Kept("37i9dQZF1DX9tPFwDMOaN1", "k-pop on!"),
            Kept("pl.6a3c854a49a542739e5d57291b27e122", "k-pop essentials")
        ),

        "j-pop" to listOf(
            Kept("pl.dc16cb58902342cba9711cbcd9bf2840", "j-pop now")
        )
    )

    /** whether the genre has lists here; keys are lowercase. */
    fun known(genre: String) = genre.lowercase() in BY

    /** the genre's songs: every list is fetched through [together], the lists are interleaved song by
     *  song, duplicates answer once. Empty when the genre has no lists. */
    fun songs(genre: String, now: Long, log: (String) -> Unit = {}, together: (List<() -> List<Curation.Pick>>) -> List<List<Curation.Pick>> = { all -> all.map { it() } }): List<Curation.Pick> {
        // An unknown genre returns at once, without calling together or logging.
        val lists = BY[genre.lowercase()] ?: return emptyList()
        // together receives one thunk per list, in BY order. The default runs them one after
        // another. A runner that works in parallel must still return the results in that same
        // order, since the interleave goes by position.
        val each = together(lists.map { list -> {
            // Apple ids carry "pl.", the rest are Spotify's; a failing list is logged and left empty
            try { if (list.apple) apple(list.id, list.name, list.max, now) else SpotifyLists.list(list.id, list.name, list.max, now) }
            catch (e: Throwable) { log("genre ${list.name}: $e"); emptyList() } }})
        // the i-th song of every list, then the next
        val maxSize = each.maxOfOrNull { it.size } ?: 0
        // For example, lists yielding 3, 1 and 2 songs give A0, B0, C0, A1, C1, A2. distinctBy
        // then keeps the first pick for each Curation.key, so a song shared by two lists stays
        // where it first appeared.
        val kept = (0 until maxSize).flatMap { i -> each.mapNotNull { it.getOrNull(i) } }.distinctBy { Curation.key(it) }
        // A list that threw or came back empty is not counted, so "alive" can be lower than the
        // list count.
        val alive = each.count { it.isNotEmpty() }
        // Logs the genre as the caller spelled it, not lowercased.
        log("genre $genre: ${kept.size} songs from $alive of ${lists.size} lists")
        // The size is not capped here. It is at most the sum of the lists' budgets, and less after
        // duplicates are dropped.
        return kept
    }

    // Apple Music's playlist web page: the songs sit in a JSON script tag, walked loosely so that
    // whatever isn't a song is skipped.
    fun apple(id: String, from: String, max: Int, now: Long): List<Curation.Pick> {
        // Requests the US storefront page with a browser-style User-Agent and English as the
        // language.
        val r = http(
            "https://music.apple.com/us/playlist/$id", "GET", mapOf(
                "User-Agent" to "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0 Safari/537.36",
                "Accept-Language" to "en"),
            null, 8000, 20000)
        // error throws IllegalStateException. songs catches it, logs it and treats the list as
        // empty.
        if (r.code >= 400) error("apple answered ${r.code}")
        // The lazy match takes the first script with this id. A page without it makes find return
        // null, the !! throws, and songs catches that too.
        val json = Regex("<script type=\"application/json\" id=\"serialized-server-data\">(.*?)</script>", RegexOption.DOT_MATCHES_ALL).find(r.text)!!.groupValues[1]
        // Collects across every page and section, so the budget counts all of them together.
        val kept = ArrayList<Curation.Pick>()
        // each step tolerates what is missing
        val pages = JSONObject(json).optJSONArray("data")?.let { d -> (0 until d.length()).mapNotNull { d.optJSONObject(it) } } ?: emptyList()
        // The top-level "data" array was filtered to objects above. A page without data.sections
        // is skipped.
        for (p in pages) {
            // Each lookup uses the opt* form, which gives null for a missing or mistyped key, so a
            // malformed part is passed over rather than failing the whole list.
            val sections = p.optJSONObject("data")?.optJSONArray("sections") ?: continue
            for (s in 0 until sections.length()) {
                val section = sections.optJSONObject(s) ?: continue
                val items = section.optJSONArray("items") ?: continue
                for (i in 0 until items.length()) {
                    val t = items.optJSONObject(i) ?: continue
                    // optString gives an empty string for a missing key, so the blank checks below
                    // also cover absent fields.
                    val play = t.optString("title"); val artist = t.optString("artistName")
                    // Items without a title are dropped first.
                    if (play.isBlank()) continue
                    // songs only: an item needs an artist and a duration
                    if (artist.isBlank() || !t.has("duration")) continue
                    // the cover URL is a template; fill it for a 1200x1200 jpg
                    val art = t.optJSONObject("artwork")?.optJSONObject("dictionary")?.optString("url")?.takeIf { it.isNotEmpty() }?.replace("{w}", "1200")?.replace("{h}", "1200")?.replace("{f}", "jpg")?.replace("{c}", "bb")
                    // A title such as "Song - Remastered 2011" or "Song - From the film" becomes
                    // "Song". The match ignores case and needs whitespace on both sides of the
                    // dash. An artist "A & B" becomes "A, B". The list's name goes in as the
                    // source and now as the time. Items without artwork get a null cover.
                    kept.add(Curation.Pick(false, play.replace(Regex("\\s+-\\s+(From|Remaster).*$", RegexOption.IGNORE_CASE), ""), artist.replace(" & ", ", "), from, "", "", now, art))
                    // Returns as soon as the budget is reached, even in the middle of a section.
                    // For example, "rock classics" stops at its 20th song.
                    if (kept.size >= max) return kept
                }
            }
        }
        // Reached only when the page holds fewer songs than the budget. The result may be empty.
        return kept
    }
}
