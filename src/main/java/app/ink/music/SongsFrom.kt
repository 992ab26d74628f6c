/*
 * Holds the songs tab's and records tab's source picks, the genre and the grid switch as state
 * flows, each read once from a file under Home.dir and rewritten by its setter. Every setter
 * changes the flow first and then persists, swallowing file errors, so the shown value changes
 * even when saving fails. The default "all" is kept by deleting the file, so a missing file reads
 * back as "all".
 */
package app.ink.music

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Which source the songs list shows, kept as a word in a file ("all" when
 * there is none).
 */
object SongsFrom {
    private val file = java.io.File(Home.dir, "songs-from")
    private val genreFile = java.io.File(Home.dir, "songs-genre")
    /**
     * An unreadable file gives "" through getOrDefault, and ifEmpty turns that into "all". A file
     * holding only spaces also trims to "" and becomes "all".
     */
    val chosen = MutableStateFlow(runCatching { file.readText().trim() }.getOrDefault("").ifEmpty { "all" })
    val genre = MutableStateFlow(runCatching { genreFile.readText().trim() }.getOrDefault(""))

    /** The picked folder, not kept between runs. */
    val folder = MutableStateFlow("")
    val WORDS = listOf(
        "all" to "everything",
        "computer" to "this computer",
        "server" to "your server",
        "uploads" to "your uploads",
        "youtube" to "youtube",
        "kept" to "kept offline",
    )

    /** The same pick for the records tab, under its own file so the two tabs
     * choose independently. */
    private val recordsFile = java.io.File(Home.dir, "records-from")
    val records = MutableStateFlow(
        runCatching { recordsFile.readText().trim() }.getOrDefault("").ifEmpty { "all" })

    /**
     * The songs shown as a grid instead of a list. The file's presence is the
     * answer: no file, the list stands.
     */
    private val viewFile = java.io.File(Home.dir, "songs-grid")
    val grid = MutableStateFlow(viewFile.exists())

    fun choose(f: String) {
        chosen.value = f
        runCatching { if (f == "all") file.delete() else file.writeText(f) }
    }

    fun chooseRecords(f: String) {
        records.value = f
        runCatching { if (f == "all") recordsFile.delete() else recordsFile.writeText(f) }
    }

    fun view(asGrid: Boolean) {
        grid.value = asGrid
        runCatching { if (asGrid) viewFile.writeText("") else viewFile.delete() }
    }

    fun setGenre(g: String) {
        genre.value = g
        runCatching { if (g.isEmpty()) genreFile.delete() else genreFile.writeText(g) }
    }

    /** Which source answers a song, by its kind. */
    fun of(s: Song): String = when {
        // A tube song counts as "uploads" only when TubeAccount.uploaded says so for its id. Tube
        // is checked before server, so a song marked as both goes to a tube source.
        s.tube -> if (TubeAccount.uploaded(s.id)) "uploads" else "youtube"
        s.server -> "server"
        else -> "computer"
    }
}
