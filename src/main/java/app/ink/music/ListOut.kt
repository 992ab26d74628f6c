/*
 * Turns a song list into export text (plain lines, quoted CSV, share links, two HTML pages and a
 * JSON format) and reads that JSON back into a list. The builders only return strings. save,
 * saveAll and copy are what write a finished string to a file or the clipboard. Both HTML builders
 * pass their body through page, which escapes the name into the title and heading. open undoes
 * inkmusic, checking the same "ink" marker and then rematching each song to what can be played
 * here.
 */
package app.ink.music

import java.io.File

// Export a list to more places.
//
//   inkmusic : ours. A JSON file with the list's name and its songs.
//   text     : "artist - title", one per line. Pastes anywhere.
//   csv      : for spreadsheets.
//   links    : a share link per song.
//   html     : a page with your list on it.
object ListOut {

    /**
     * An empty list gives an empty string.
     */
    fun text(songs: List<Song>): String = songs.joinToString("\n") { "${it.artist} - ${it.title}" }

    fun csv(songs: List<Song>): String {
        // Every field quoted, inner quotes doubled.
        fun q(v: String) = "\"" + v.replace("\"", "\"\"") + "\""
        // The header row is always present, so an empty list still gives one line. A title Say
        // "Hi" becomes "Say ""Hi""" in its cell, and a song with no share link gets "".
        return (listOf("title,artist,record,length,link") +
            songs.map { s ->
                listOf(s.title, s.artist, s.album, clock(s.duration), SongLink.long(s) ?: "")
                    .joinToString(",") { q(it) }
            }).joinToString("\n")
    }

    // A share link per song, one per line. Songs without one are skipped.
    fun links(songs: List<Song>): String =
        songs.mapNotNull { SongLink.long(it) }.joinToString("\n")

    // Every list here, as .inkmusic, into one chosen folder. Taken names get a number after them.
    fun saveAll(lists: List<HereLists.Mine>) = chooseFolder { dir ->
        lists.forEach { m ->
            val n = m.name.replace(Regex("[\\\\/:*?\"<>|]"), " ").trim().ifEmpty { "playlist" }
            // Numbering starts at 2, so a second list named Mix is saved as "Mix 2.inkmusic" and a
            // third as "Mix 3.inkmusic". A failed write is skipped, and the next list may then
            // take that name.
            var f = File(dir, "$n.inkmusic"); var k = 2
            while (f.exists()) f = File(dir, "$n ${k++}.inkmusic")
            runCatching { writeText(f, inkmusic(m.name, m.songs)) }
        }
    }

    fun save(name: String, ext: String, body: String) {
        // Uses the AWT save dialog with no parent frame.
        val d = java.awt.FileDialog(null as java.awt.Frame?, "Save $name", java.awt.FileDialog.SAVE)
        val safe = name.replace(Regex("[\\\\/:*?\"<>|]"), " ").trim().ifEmpty { "playlist" }
        // The cleaned name is filled in before the dialog is shown. Showing it waits until the
        // user picks a file or cancels.
        d.file = "$safe.$ext"; d.isVisible = true
        // A null file means the dialog was cancelled, so nothing is written.
        val out = d.file ?: return
        // The extension is added only when missing, so "mix" becomes "mix.csv" while "mix.csv"
        // stays as it is. Write errors are dropped silently.
        runCatching { writeText(File(d.directory, if (out.endsWith(".$ext")) out else "$out.$ext"), body) }
    }

    /**
     * & must be replaced first. Otherwise the & inside the &lt; and &gt; just produced would be
     * escaped again.
     */
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    private fun urlEncode(s: String) = java.net.URLEncoder.encode(s, "UTF-8")

    // One page. The list as an ordered list, each song linked where it has a share link.
    fun html(name: String, songs: List<Song>) = page(name, "<ol>\n" +
        songs.joinToString("\n") { s ->
            val link = SongLink.long(s)
            // Artist and title are escaped separately, so the &mdash; between them stays markup.
            val text = "${esc(s.artist)} &mdash; ${esc(s.title)}"
            "<li>" + (if (link != null) "<a href=\"${esc(link)}\">$text</a>" else text) + "</li>"
        } + "\n</ol>")

    // One section per song, with its cover and a link to it in each music service.
    fun htmlAll(name: String, songs: List<Song>): String {
        val body = songs.joinToString("\n") { s ->
            val q = "${s.artist.substringBefore(", ")} ${s.title}"
            // A tube song's own video id, for the two YouTube links. Only then.
            val vid = s.id.removePrefix("y").takeIf { s.tube }
            // URLEncoder turns spaces into "+". Where q sits in the URL path, "+" is changed to
            // "%20". A real plus in q is already encoded as %2B, so it is not affected. Null pairs
            // are dropped, so the last link appears only when SongLink gives one.
            val places = listOfNotNull(
                "spotify" to "https://open.spotify.com/search/${urlEncode(q).replace("+", "%20")}",
                "apple music" to "https://music.apple.com/us/search?term=${urlEncode(q)}",
                "youtube music" to (vid?.let { "https://music.youtube.com/watch?v=$it" } ?: "https://music.youtube.com/search?q=${urlEncode(q)}"),
                "youtube" to (vid?.let { "https://www.youtube.com/watch?v=$it" } ?: "https://www.youtube.com/results?search_query=${urlEncode(q)}"),
                "tidal" to "https://listen.tidal.com/search?q=${urlEncode(q)}",
                "deezer" to "https://www.deezer.com/search/${urlEncode(q).replace("+", "%20")}",
                "amazon music" to "https://music.amazon.com/search/${urlEncode(q).replace("+", "%20")}",
                "soundcloud" to "https://soundcloud.com/search?q=${urlEncode(q)}",
                "bandcamp" to "https://bandcamp.com/search?q=${urlEncode(q)}",
                SongLink.long(s)?.let { "ink music" to it },
            )
            val cover = s.art
            // Only http(s) covers become images. Any other or missing cover gets an empty
            // placeholder box of the same size.
            val img = if (cover != null && cover.startsWith("http")) "<img src=\"${esc(cover)}\" alt=\"\" loading=\"lazy\">" else "<div class=\"none\"></div>"
            "<section>$img<div><h2>${esc(s.title)}</h2><p>${esc(s.artist)}" +
                (if (s.album.isNotBlank()) " &middot; ${esc(s.album)}" else "") +
                "</p><nav>${places.joinToString(" ") { (n, u) -> "<a href=\"${esc(u)}\">$n</a>" }}</nav></div></section>"
        }
        return page(name, body)
    }

    /**
     * The template lines start at column 0, so trimIndent only removes the blank first and last
     * lines. A trailing newline is then added.
     */
    private fun page(name: String, body: String): String = """
<!doctype html>
<html lang="en"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width, initial-scale=1">
<title>${esc(name)}</title>
<style>
body { background: #000; color: #f1f0ec; font: 15px/1.5 system-ui, sans-serif; margin: 0 auto; max-width: 900px; padding: 40px 20px; }
h1 { font-size: 44px; text-transform: uppercase; margin: 0 0 6px; } .said { color: #aaa; margin: 0 0 32px; }
a { color: #f1f0ec; } nav a { color: #aaa; margin-right: 12px; text-decoration: none; border-bottom: 1px solid #333; } nav a:hover { color: #fff; }
ol li { margin: 6px 0; } section { display: flex; gap: 18px; padding: 16px 0; border-top: 1px solid #1f1f1f; }
section img, section .none { width: 96px; height: 96px; object-fit: cover; flex: none; background: #111; }
h2 { font-size: 18px; margin: 0; text-transform: uppercase; } section p { color: #aaa; margin: 2px 0 8px; }
footer { color: #555; margin-top: 40px; font-size: 13px; }
</style></head><body>
<h1>${esc(name)}</h1><p class="said">made with ink music</p>
$body
<footer>ink music &middot; player.example/music</footer>
</body></html>
""".trimIndent() + "\n"

    /**
     * Pretty-printed with an indent of 2. open checks the "ink" marker.
     */
    fun inkmusic(name: String, songs: List<Song>): String =
        org.json.JSONObject().put("ink", "music").put("version", 1).put("name", name)
            .put("songs", org.json.JSONArray(songs.map(::json))).toString(2)

    // Open a .inkmusic file. A song is kept as it is when it can still be played here; else it is
    // matched to the library by title and artist, and only then searched on YouTube.
    fun open(f: File): HereLists.Mine? {
        return runCatching {
            val o = org.json.JSONObject(readText(f))
            // This returns from open itself, which runCatching allows because it is inline.
            if (o.optString("ink") != "music") return null
            val mine = Library.songs.value
            // associateBy keeps the last library song for any repeated title and artist key.
            val byName = mine.associateBy { Radio.key(it.title, it.artist) }
            val arr = o.getJSONArray("songs")
            // Entries that fail to parse are dropped, as are songs with no match anywhere.
            val songs = (0 until arr.length()).mapNotNull {
                runCatching { songOf(arr.getJSONObject(it)) }.getOrNull()?.let { s ->
                    if (s.tube) s
                    else if (s.server && mine.any { it.id == s.id }) s
                    else if (s.path.isNotEmpty() && File(s.path).exists()) s
                    else byName[Radio.key(s.title, s.artist)]
                        ?: runCatching { YouTube.find(s.title, s.artist) }.getOrNull()
                }
            }
            // A blank or missing name falls back to the file name without its extension.
            HereLists.make(o.optString("name").ifBlank { f.nameWithoutExtension }, songs)
        }.getOrNull()
    }

    /**
     * Any clipboard error is returned inside the Result rather than thrown.
     */
    fun copy(body: String) = runCatching {
        java.awt.Toolkit.getDefaultToolkit().systemClipboard
            .setContents(java.awt.datatransfer.StringSelection(body), null)
    }
}
