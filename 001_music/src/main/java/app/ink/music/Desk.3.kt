/*
 * Connects the window's drag-and-drop and two brief overlays through shared state flows. The drop
 * target's callbacks set Dropped.over, which DropHint collects to fade its hint in and out. A drop
 * that yields files passes them to Dropped.play. SizeShown collects Size.stepped and Size.chosen
 * and briefly shows the chosen size's name whenever the step counter changes.
 */
package app.ink.music

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.DragData
import androidx.compose.ui.draganddrop.dragData
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.net.URI
import kotlinx.coroutines.delay

/** Files dropped onto the surface are handed to [Dropped.play]; paths that are not valid URIs are skipped. */
fun Modifier.takesDrops(): Modifier = dragAndDropTarget(
    shouldStartDragAndDrop = { event ->
        event.dragData().let { it is DragData.FilesList || (it is DragData.Text && it.readText().startsWith("file:")) }
    },
    target = object : DragAndDropTarget {
        // Entering raises the flag that DropHint observes, and leaving or ending the drag lowers
        // it.
        override fun onEntered(event: DragAndDropEvent) { Dropped.over.value = true }
        override fun onExited(event: DragAndDropEvent) { Dropped.over.value = false }
        override fun onEnded(event: DragAndDropEvent) { Dropped.over.value = false }

        override fun onDrop(event: DragAndDropEvent): Boolean {
            // The flag is cleared before the files are checked, so the hint hides even when the
            // drop is refused.
            Dropped.over.value = false
            // Only a file list yields paths, and any other drag data becomes an empty list.
            val paths = (event.dragData() as? DragData.FilesList)?.readFiles().orEmpty()
            // An entry that fails to parse as a URI, or that File rejects, throws and is skipped:
            // "file:/tmp/a.wav" becomes /tmp/a.wav.
            val files = paths.mapNotNull { runCatching { File(URI(it)) }.getOrNull() }
            // Returning false marks the drop as not accepted, so play is never called with an
            // empty list.
            return if (files.isEmpty()) false else { Dropped.play(files); true }
        }
    },
)

/** Shown while a drag hovers over the surface. */
@Composable
fun DropHint() {
    val over by Dropped.over.collectAsState()
    AnimatedVisibility(
        visible = over,
        enter = fadeIn(tween(260, easing = Motion.expo)),
        exit = fadeOut(tween(140, easing = Motion.expo)),
    ) { Dropper() }
}

/**
 * After each size step the chosen size is shown in the middle of the
 * window for a moment, then fades out again.
 */
@Composable
fun SizeShown() {
    val stepped by Size.stepped.collectAsState()
    val chosen by Size.chosen.collectAsState()
    var shown by remember { mutableStateOf(false) }
    // The effect restarts on every step and cancels the pending delay, so the label stays up until
    // 1200 ms after the last step.
    LaunchedEffect(stepped) {
        // A counter of 0 means no step has happened yet, so nothing shows on first composition.
        if (stepped == 0) return@LaunchedEffect
        shown = true
        delay(1200)
        shown = false
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        AnimatedVisibility(
            visible = shown,
            enter = fadeIn(tween(260, easing = Motion.expo)),
            exit = fadeOut(tween(140, easing = Motion.expo)),
        ) {
            CurledSheet {
                var prev by remember { mutableStateOf(chosen) }
                LaunchedEffect(chosen) { prev = chosen }
                // In the composition where chosen has just risen, prev still holds the old size,
                // so the growth is scaled by Motion.spring. The effect above then updates prev,
                // and later compositions scale by 1.
                val e = if (chosen.ordinal > prev.ordinal) Motion.spring else 1f
                Text(
                    names[chosen],
                    color = Page.dim,
                    style = TextStyle(
                        fontFamily = Sans,
                        fontSize = (13f + grown[chosen] * e).sp,
                        fontWeight = FontWeight.W600,
                        fontFeatureSettings = Feat,
                    ),
                    modifier = Modifier.padding(horizontal = 26.dp, vertical = 16.dp),
                )
            }
        }
    }
}
