/*
 * Binds an InnerTube so its onWikipedia check can be passed wherever a title predicate is
 * expected.
 */
package app.ink.music

/** `tube::onWikipedia` — a predicate bound to the given [InnerTube]. */
private class WikipediaLookup(private val tube: InnerTube) : (String) -> Boolean {
    override fun invoke(title: String): Boolean = tube.onWikipedia(title)
}
