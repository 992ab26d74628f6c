/*
 * Adapts a per-artist span function into the index-based form a lazy grid calls.
 */
package app.ink.music

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class ArtistsItemSpan(
    private val span: LazyGridItemSpanScope.(ArtistEntry) -> GridItemSpan,
    private val items: List<ArtistEntry>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override operator fun invoke(
        scope: LazyGridItemSpanScope,
        i: Int
    ): GridItemSpan = span(scope, items[i])
}
