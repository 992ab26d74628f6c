/*
 * Calls Curation.xpn on each invocation, returning its String Triple unchanged.
 */
package app.ink.music

private class CurationOnAir4(private val curation: Curation) : () -> Triple<String, String, String?>? {
	override fun invoke(): Triple<String, String, String?>? {
		return curation.xpn()
	}
}
