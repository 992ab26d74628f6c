/*
 * On invoke, opens a List page made from the list's id and name.
 */
package app.ink.music

/** Opens the page of the given list. */
internal class OpenListAction(
    private val open: (Page) -> Unit,
    private val m: HereLists.Mine
) : () -> Unit {
    override fun invoke() {
        open(Page.List(m.id, m.name))
    }
}
