/*
 * Calls Curation.headphone on each invocation and returns that pick list.
 */
package app.ink.music

private class CurationElectronic5(private val curation: Curation) : () -> List<Curation.Pick> {
	override fun invoke(): List<Curation.Pick> {
		return curation.headphone()
	}
}
