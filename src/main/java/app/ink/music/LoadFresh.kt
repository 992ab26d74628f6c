/*
 * Publishes cached fresh releases for the stored ListenBrainz user.
 */
package app.ink.music

import java.io.File

/**
 * Reads the fresh releases from the cache for the ListenBrainz user stored in
 * the token file, and publishes them if there are any.
 */
fun fresh(cache: File, token: File) {
    // If the token read gives null, a null user goes on to FreshReleases.read.
    val me = ListenBrainz.read(token)
    // A null result leaves Picks.fresh as it was.
    FreshReleases.read(cache, me?.user)?.let { Picks.fresh.value = it }
}
