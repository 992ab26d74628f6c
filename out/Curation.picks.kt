package app.ink.music

    /** Every feed, read defensively — one that is down or changes shape simply contributes nothing. */
    fun picks(): List<Pick> {
        // Each reader is a lambda so that it runs inside its own runCatching below. A throw from
        // one feed then removes only that feed's picks.
        val readers: List<() -> List<Pick>> = listOf(
            { bestFit() },                   // album reviews + headline songs
            { wire() },                      // The Wire: titles ending in " reviewed"
            { deadOceans() },                // the label's own album releases + news
            { diy() },                       // DIY's headline songs
            { amg() },
            { c86() },
            { cityslang() },
            { clash() },
            { compiled() },
            { domino() },
            { eastern() },
            { innovativeLeisure() },
            { mute() },
            { mxdwn() },
            { poptones() },
            { transgressive() },
        )
        // sortedByDescending is stable, so picks with equal times keep the order of the readers
        // listed above.
        return readers.flatMap { read -> runCatching(read).getOrDefault(emptyList()) }
            .filter { it.title.isNotBlank() && it.artist.isNotBlank() }
            // Newest first.
            .sortedByDescending { it.at }
    }
