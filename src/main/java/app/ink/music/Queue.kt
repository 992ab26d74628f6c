/*
 * Up next: the player's queue as rows that play when tapped, go when their cross is tapped and move
 * when dragged up or down. A lifted row follows the pointer while the rows it passes slide aside;
 * on letting go Player.move puts it there, and the rows hold still until the queue has changed.
 * QueueList is the list itself (the now column and the queue page); QueuePage the page round it.
 */
package app.ink.music

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** Where a row lifted at [from] and dragged by [drag] lands. */
private fun landing(from: Int, drag: Float, rowPx: Float, size: Int) =
    (from + (drag / rowPx.coerceAtLeast(1f)).roundToInt()).coerceIn(0, (size - 1).coerceAtLeast(0))

/** A lifted row let go: the queue moves it, and the rows rest once the player's queue has changed. */
fun queueDrop(
    scope: CoroutineScope, lifted: MutableState<Int?>, drag: MutableState<Float>, rowPx: MutableState<Float>,
    queue: State<List<Song>>, settling: MutableState<Boolean>, queueState: State<List<Song>>,
    before: MutableState<List<Song>>,
) {
    val from = lifted.value ?: return
    val to = landing(from, drag.value, rowPx.value, queue.value.size)
    if (to == from) { lifted.value = null; drag.value = 0f; return }
    settling.value = true
    before.value = queueState.value
    Player.move(from, to)
    scope.launch {
        withTimeoutOrNull(2_000) { awaitQueueChange(queueState, before.value) }
        lifted.value = null; drag.value = 0f; settling.value = false
    }
}

@Composable
fun QueueList(open: (Page) -> Unit, list: LazyListState, padding: PaddingValues, modifier: Modifier = Modifier) {
    val queue = Player.queue.collectAsState()
    val now by Player.now.collectAsState()
    val scope = rememberCoroutineScope()
    val lifted = remember { mutableStateOf<Int?>(null) }
    val drag = remember { mutableStateOf(0f) }
    val rowPx = remember { mutableStateOf(1f) }
    val settling = remember { mutableStateOf(false) }
    val before = remember { mutableStateOf(queue.value) }
    val songs = queue.value
    if (songs.isEmpty()) {
        BasicText("nothing up next", modifier.padding(padding), style = pixel(12.sp, Ink.mid))
        return
    }
    val from = lifted.value
    val to = from?.let { landing(it, drag.value, rowPx.value, songs.size) }
    LazyColumn(modifier.feather(list), list, padding) {
        itemsIndexed(songs, key = { i, s -> "$i:${s.id}" }) { i, s ->
            // the rows between the lifted one and where it would land make room for it
            val shift = when {
                from == null || to == null -> 0f
                i in (from + 1)..to -> -rowPx.value
                i in to until from -> rowPx.value
                else -> 0f
            }
            val aside = remember { Animatable(0f) }
            LaunchedEffect(from, shift) { animateQueueSlide(from, aside, shift) }
            val current = now?.index == i
            // what has played already sits back
            val dim = animateFloatAsState(if ((now?.index ?: 0) > i) 0.5f else 1f, label = "played")
            Row(
                Modifier.fillMaxWidth().zIndex(if (i == from) 1f else 0f)
                    .graphicsLayer(QueueItemGraphicsLayer(i == from, from, aside, drag, dim))
                    .pointerInput(i, remember(i) { QueueItemDragGestures(list, i, settling, rowPx, lifted, drag, scope, queue, queue, before) })
                    .clickable(remember { MutableInteractionSource() }, null, onClick = felt(onClick = JumpToQueueItem(i)))
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CoverOf(s, s.album.ifEmpty { s.title }, Modifier.size(40.dp), 120)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    BasicText(s.title.uppercase(), style = headline(15.sp, if (current) Ink.ink else Ink.mid), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    BasicText(s.artist.lowercase(), style = pixel(12.sp, Ink.mid), maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                if (!current) Pixel(TUCK, "out of the queue", Ink.dim, Modifier.padding(start = 8.dp), 2.dp, RemoveQueueItem(i))
            }
        }
    }
}

/** The queue as a page: what's up next, and keeping it as a list. */
@Composable
fun QueuePage(open: (Page) -> Unit, onClose: () -> Unit) {
    val songs by Player.queue.collectAsState()
    Column(Modifier.fillMaxSize()) {
        Close(onClose)
        Column(Modifier.padding(start = SIDE, end = SIDE, top = 6.dp)) {
            BasicText("UP NEXT", style = headline(56.sp))
            Row(Modifier.padding(top = 8.dp, bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(26.dp)) {
                BasicText("${songs.size} ${if (songs.size == 1) "song" else "songs"}  ·  ${clock(songs.sumOf { it.duration })}", style = pixel(12.sp, Ink.mid))
                if (songs.isNotEmpty()) Word("keep as a list", pixel(12.sp, Ink.ink), Modifier, 6.dp) { open(Page.AddToMany(songs)) }
            }
        }
        Spacer(Modifier.height(4.dp))
        QueueList(open, pageList(), PaddingValues(start = SIDE, end = SIDE, bottom = 32.dp), Modifier.fillMaxSize())
    }
}
