package app.ink.music

/** Newest pick first, by `at`. */
fun sortByPickAtDescending2(list: List<Curation.Pick>) =
    list.sortedByDescending { it.at }
