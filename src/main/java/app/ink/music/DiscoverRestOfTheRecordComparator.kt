package app.ink.music

import kotlin.comparisons.compareValues

/** orders pairs by their count, largest first */
val restOfTheRecordOrder: Comparator<Pair<Long, *>> = Comparator { a, b -> compareValues(b.first, a.first) }
