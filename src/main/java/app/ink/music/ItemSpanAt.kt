/*
 * Gives a per-item grid span function the per-slot index form that the lazy grid calls, by looking
 * up the item first.
 */
package app.ink.music

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** `span = { span(items[i]) }` — the grid-slot span projection. */
private class ItemSpanAt(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The scope is passed on unchanged, so span can still read grid limits such as maxLineSpan.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
