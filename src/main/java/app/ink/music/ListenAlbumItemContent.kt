package app.ink.music

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Listen album row item: a 170dp-wide tile that opens the album when tapped. */
@Composable
fun ListenAlbumItemContent(items: List<TubeAlbum>, open: (TubeAlbum) -> Unit): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val album = items[index]
    TubeTile(
        album = album,
        modifier = Modifier.width(170.dp),
        onClick = { open(album) },
    )
}
