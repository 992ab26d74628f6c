/*
 * Calls Curation.quietus on each invocation and returns that pick list.
 */
package app.ink.music

private class CurationPicks6(private val curation: Curation) : () -> List<Curation.Pick> {
	override fun invoke(): List<Curation.Pick> {
		return curation.quietus()
	}
}
