package app.ink.music

    /** Mixes [songs] under [title] in the shape [shp]. */
    fun list(title: String, songs: List<Song>, shp: Shape = shape.value) {
        job?.cancel()
        automix()
        job = scope.launch {
            // A bpm of 0 marks a mix with no target tempo.
            _state.value = State(title, 0, 0, songs.size, 0, false, false)
            val found = ArrayList<Pair<Song, Tempos.Read>>()
            var read = 0
            readEach(songs, 4) { s -> Tempos.read(s)?.let { s to it } }
                .collect { hit ->
                    read++
                    if (hit != null) found.add(hit)
                    _state.value = State(title, 0, read, songs.size, found.size, false, false)
                }
            // No dj pass here; the order comes only from the shape.
            val mix = opening(found, shp).map { it.first }
            _state.value = State(title, 0, read, songs.size, found.size, mix.isNotEmpty(), true, mix)
            if (mix.isNotEmpty()) playMix(mix)
        }
    }
