package app.ink.music

/** Orders read songs by folded tempo, lowest first. */
private val slowFirst = Comparator<Pair<Song, Tempos.Read>> { a, b -> TempoMixes.fold(a.second.bpm).compareTo(TempoMixes.fold(b.second.bpm)) }
