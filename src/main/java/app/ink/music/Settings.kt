/*
 * Holds the names of the settings parts and a table of keyboard shortcuts grouped as playing,
 * going and seeing. Both are built once, when the object is first used. Home.mac and PLACES are
 * read only at that first use. last is the one value that can change afterwards.
 */
package app.ink.music

/* The parts of the settings, and the keyboard shortcuts they list. */
object Settings {
    /* "keys" is left out when Home.mac is set. */
    val PARTS: List<String> =
        listOf("your phone", "your music", "the look", "sound", "offline", "listening") +
            (if (Home.mac) emptyList() else listOf("keys")) + "about"

    /* The keyboard shortcuts by part, each a pair of (keys, what they do). */
    val KEYS: List<Pair<String, List<Pair<String, String>>>> = listOf(
        "playing" to listOf(
            "space" to "play, pause",
            "ctrl →  ctrl ←" to "next, back",
            "→  ←" to "10 seconds on, back",
            "↑  ↓" to "louder, quieter",
            "ctrl s" to "shuffle",
            "ctrl r" to "repeat: all, one, off"),
        "going" to listOf(
            "ctrl 1 to 8" to PLACES.joinToString(", "),
            "ctrl f" to "find",
            "ctrl ," to "settings",
            "ctrl y" to "your year",
            "ctrl [  esc" to "back"),
        "seeing" to listOf(
            "ctrl 0" to "the player",
            "ctrl shift f" to "the player, full screen",
            "ctrl shift m" to "the mini player",
            "ctrl l" to "lyrics",
            "ctrl u" to "up next",
            "ctrl p" to "play on",
            "ctrl \\" to "what's playing beside, or along the foot",
            "ctrl shift \\" to "the places beside, or folded in",
            "ctrl =  ctrl -" to "bigger, smaller"))

    /**
     * Starts at "your music", which is in PARTS whatever Home.mac is. Any caller can reassign it.
     */
    var last = "your music"
}
