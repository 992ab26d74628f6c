/*
 * Similar supplies the ranking, the user's library names steer which extra names are picked, and
 * catalog lookups turn those names into cards.
 */
package app.ink.music

/** Fans also like: orders an artist page's related artists by Last.fm's
 *  similar artists and adds a few more found in the catalog. Any failure
 *  falls back to the given list. */
object FansAlsoLike {
    fun of(artist: String, like: List<TubeArtist>): List<TubeArtist> = runCatching {
        val me = Curation.folded(artist)
        val kin = Similar.artists(artist, LastFm.key, 20)
            .filter { Curation.folded(it.first) != me }
        // When the only similar artist is the artist itself, or there are none, the given list
        // comes back unchanged.
        if (kin.isEmpty()) return like
        // Artist names from your own library.
        val yours = Library.songs.value.flatMap { it.artist.split(", ") + it.albumArtist }
            .map { Curation.folded(it.trim()) }.toHashSet()
        val names = Similar.alsoLike(like.map { it.name }, kin, 6) { Curation.folded(it) in yours }
        // Catalog cards for those names, but only where that name is an artist
        // there, with a face and an id not already listed.
        val taken = like.map { it.id }.toHashSet()
        // In Local mode no cards are added; otherwise names are looked up lazily and lookups stop
        // once three cards qualify.
        val cards = if (Local.on) emptyList() else names.extra.asSequence().mapNotNull { n -> Artists.find(n)?.takeIf {
            Curation.folded(it.name) == Curation.folded(n) && it.face != null && it.id.isNotEmpty() && it.id !in taken } }.take(3).toList()
        val ranked = names.order.map { like[it] }
        // The first names.agreed ranked artists lead, then the new cards, then the rest: agreed 2
        // with cards c1, c2 gives r0, r1, c1, c2, r2.
        ranked.take(names.agreed) + cards + ranked.drop(names.agreed)
    }.getOrDefault(like)
}
