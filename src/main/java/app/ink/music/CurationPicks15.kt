/*
 * Calls Curation.wire on each invocation and returns that pick list.
 */
package app.ink.music

private class CurationPicks15(private val curation: Curation) : () -> List<Curation.Pick> {
	override fun invoke(): List<Curation.Pick> {
		return curation.wire()
	}
}
