/*
 * Draws one grid cell by casting the item to TubeAlbum and showing a full-width TubeTile that
 * opens it.
 */
package app.ink.music

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

private class NewReleasesItemContent(
    private val items: List<Any?>,
    private val onOpen: (TubeAlbum) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val album = items[index] as TubeAlbum
        // Remembered per onOpen and album so recomposition keeps the same lambda.
        val open = remember(onOpen, album) { { onOpen(album) } }
        TubeTile(album, Modifier.fillMaxWidth(), onClick = open)
    }
}
