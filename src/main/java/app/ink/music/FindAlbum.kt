/*
 * Searches for the pick and keeps the first matching album; a null search result yields null.
 */
package app.ink.music

/**
 * Searches for the pick's artist and title and returns the first album that
 * `Pipe.same` matches to the pick, or null.
 */
suspend fun findAlbum(p: Curation.Pick): TubeAlbum? =
    YouTube.search("${p.artist} ${p.title}")?.albums?.firstOrNull {
        Pipe.same(it.title, it.artist, p.title, p.artist)
    }
