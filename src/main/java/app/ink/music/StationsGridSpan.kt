/*
 * Turns an item-aware span function into a lazy grid's index-based span callback by looking up the
 * item at each index.
 */
package app.ink.music

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Looks up the span for the item at the given index of the stations grid. */
class StationsGridSpan<T>(
    private val span: (LazyGridItemSpanScope, Int, T) -> GridItemSpan,
    private val items: List<T>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside items throws.
     */
    override operator fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
