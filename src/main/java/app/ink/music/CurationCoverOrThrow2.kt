/*
 * Wraps Curation.deezerOrThrow as a three-argument function, passing arguments through in order.
 */
package app.ink.music

private class CurationCoverOrThrow2(private val curation: Curation) : Function3<String, String, Boolean, String?> {
	override fun invoke(p1: String, p2: String, p3: Boolean): String? {
		return curation.deezerOrThrow(p1, p2, p3)
	}
}
