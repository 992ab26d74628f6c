package app.ink.music

/**
 * A mix tied to a tube item is keyed by that item's id, otherwise by its own id, e.g.
 * "here-tube-x" versus "here-x".
 */
private fun hereKey(mine: HereLists.Mine): Any = mine.tube?.let { "here-tube-${it.id}" } ?: "here-${mine.id}"
