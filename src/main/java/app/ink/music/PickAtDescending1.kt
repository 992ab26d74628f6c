package app.ink.music

/** Newest pick first, by `at`. */
fun sortByPickAtDescending1(list: List<Curation.Pick>) =
    list.sortedByDescending { it.at }
