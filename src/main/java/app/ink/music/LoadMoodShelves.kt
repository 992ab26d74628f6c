package app.ink.music

/** Load one mood's shelves on a fresh [InnerTube] client. */
suspend fun loadMoodShelves(m: InnerTube.Mood): List<InnerTube.Shelf> = InnerTube().mood(m.params)
