/*
 * Singleton function forwarding one String to Curation.deezerOrThrowPlainName (the same folding itunesOrThrow does), returning its
 * result.
 */
package app.ink.music

private object CurationItunesOrThrow21 : (String) -> String {
	override fun invoke(p1: String): String {
		return Curation.deezerOrThrowPlainName(p1)
	}
}
