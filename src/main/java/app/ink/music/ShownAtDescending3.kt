package app.ink.music

/** Newest shown pick first, by the pick's `at`. */
fun sortByShownAtDescending3(list: List<Picks.Shown>) =
    list.sortedByDescending { it.pick.at }
