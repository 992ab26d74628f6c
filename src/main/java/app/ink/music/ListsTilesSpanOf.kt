/*
 * Adapts a per-item span function to the grid's index-based span callback, passing the span scope
 * through unchanged and reading items[index]; an index outside items throws
 * IndexOutOfBoundsException.
 */
package app.ink.music

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ListsTilesSpanOf(
    private val span: (LazyGridItemSpanScope, @kotlin.UnsafeVariance ListItem) -> GridItemSpan,
    private val items: List<@kotlin.UnsafeVariance ListItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
