/*
 * Singleton function forwarding one String to Curation.deezerOrThrowPlainName, returning its
 * result.
 */
package app.ink.music

private object CurationDeezerOrThrow21 : (String) -> String {
	override fun invoke(p1: String): String {
		return Curation.deezerOrThrowPlainName(p1)
	}
}
