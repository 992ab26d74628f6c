/*
 * Adapts an item-based span function, written on LazyGridItemSpanScope, to the grid's index-based
 * span callback.
 */
package app.ink.music

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Grid span of the item at the given index. */
private class NewReleasesSpan(
    private val span: LazyGridItemSpanScope.(Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Passing scope as receiver lets span read the grid's line sizes.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        scope.span(items[index])
}
