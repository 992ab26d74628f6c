package app.ink.music

/** Shown picks with the most `by` entries first. */
fun sortByShownByCountDescending(list: List<Picks.Shown>) =
    list.sortedByDescending { it.by.size }
