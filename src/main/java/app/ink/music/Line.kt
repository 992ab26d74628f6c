package app.ink.music

// a lyric line: its start time, its words, optional timed word parts,
// a translation and a romanisation.
data class Line(
    val at: Long,
    val words: String,
    val parts: List<Pair<Long, String>> = emptyList(),
    val translation: String = "",
    val roman: String = "",
)
