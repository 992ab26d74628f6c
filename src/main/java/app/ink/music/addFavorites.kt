/*
 * Refreshes the shared mix list from three loaders in turn, skipping any loader that throws or
 * returns null.
 */
package app.ink.music

// Each mix that loads goes to the front, replacing any mix with the same key.
suspend fun addFavorites() {
    for (make in listOf(::loadUsedToLove, ::loadFavorites, ::loadOnThisDay)) {
        val mix = runCatching { make() }.getOrNull() ?: continue
        // Each mix is prepended, so the last loader to succeed ends up first.
        Discover.mixes.value = listOf(mix) + Discover.mixes.value.filter { it.key != mix.key }
    }
}
