package app.ink.music

// What was asked, with a count.
data class Asked(val text: String, val n: Int)
