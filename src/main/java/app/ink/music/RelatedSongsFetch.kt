/*
 * Wraps Radio.related for one seed so callers can invoke it like a function.
 */
package app.ink.music

/** One seed's related songs; a failed lookup gives an empty list. */
private class RelatedSongsFetch(private val seed: Radio.Seed) {
    suspend operator fun invoke(): List<Song> = runCatching { Radio.related(seed) }.getOrElse { emptyList() }
}
