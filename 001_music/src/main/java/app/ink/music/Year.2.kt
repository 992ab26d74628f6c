/*
 * Turns listening history into a time-weighted sound-quality tally, and provides a staggered
 * entrance animation and a section heading for Compose lists; soundOf looks up each listen in
 * Library and sorts its milliseconds into buckets.
 */
package app.ink.music

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** A play as a track, built from the listen when the library doesn't have it */
private fun History.Heard.song(): Song = Library.song(id) ?: Song(id, "", title, artist, album,
    record.ifEmpty { "h$id" }, artist, 0, 1, 0, 0)

/** Summarise listens as a [Sound] tally, time-weighted */
private fun soundOf(listens: List<History.Heard>): Sound? {
    var hi = 0L; var cd = 0L; var tube = 0L
    val favorite = HashMap<String, Long>()
    listens.forEach { l ->
        val song = Library.song(l.id)
        when {
            // Listens that are unknown or not lossless count as streams only if the track has a
            // format or the id starts with "y"; any other unknown listen counts nowhere.
            song == null || song.format !in Heard.LOSSLESS -> when {
                song != null && song.format.isNotEmpty() -> {
                    val key = if (song.tube) "youtube's streams" else song.format
                    tube += l.ms; favorite[key] = (favorite[key] ?: 0) + l.ms
                }
                l.id.startsWith("y") -> {
                    tube += l.ms; favorite["youtube's streams"] = (favorite["youtube's streams"] ?: 0) + l.ms
                }
            }
            // Reached only for a known lossless track, because the first branch already took every
            // null song.
            song.hiRes -> { hi += l.ms; song.quality.ifEmpty { null }?.let { favorite[it] = (favorite[it] ?: 0) + l.ms } }
            else -> { cd += l.ms; song.quality.ifEmpty { null }?.let { favorite[it] = (favorite[it] ?: 0) + l.ms } }
        }
    }
    // An empty or wholly uncounted list gives null rather than dividing by zero; 3000 ms hi-res
    // and 1000 ms CD give 0.75, 0.25 and 0.
    val total = (hi + cd + tube).toFloat().takeIf { it > 0 } ?: return null
    return Sound(hi / total, cd / total, tube / total, favorite.maxByOrNull { it.value }?.key ?: "")
}

/** Eases the item in after a delay staggered by its index */
@Composable
private fun Modifier.coming(i: Int): Modifier {
    val t = remember { Animatable(0f) }
    // Keyed on Unit, so it runs once when the item enters; item 3 waits 180 ms before it starts.
    LaunchedEffect(Unit) { delay(60L * i); t.animateTo(1f, animationSpec = tween(260, easing = Motion.expo)) }
    return graphicsLayer {
        alpha = t.value
        translationY = (1f - t.value) * 28.dp.toPx()
        scaleX = 0.96f + .04f * t.value; scaleY = scaleX
    }
}

@Composable
private fun Head(title: String) {
    BasicText(title, style = headline(22.sp, Ink.mid))
}
