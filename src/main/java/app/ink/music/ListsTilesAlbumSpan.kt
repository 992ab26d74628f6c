/*
 * Adapts a per-item span function to the index-based form the lazy grid calls: the index picks
 * items[index], and the span scope passes through unchanged.
 */
package app.ink.music

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ListsTilesAlbumSpan(
    private val span: (LazyGridItemSpanScope, @JvmSuppressWildcards Any?) -> GridItemSpan,
    private val items: List<@JvmSuppressWildcards Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(scope, items[index])
}
