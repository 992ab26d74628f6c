/*
 * Calls Curation.stereofox on each invocation and returns that pick list.
 */
package app.ink.music

private class CurationPicks11(private val curation: Curation) : () -> List<Curation.Pick> {
	override fun invoke(): List<Curation.Pick> {
		return curation.stereofox()
	}
}
