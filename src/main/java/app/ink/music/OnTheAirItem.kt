/*
 * Draws one aired entry as a column the width of each: a square cover you can tap, the title and
 * artist, the station line, and an optional message. The entry is read by index from the shared
 * list. Its art loads in a coroutine and is wrapped in a Song for CoverOf. Taps go to
 * OnAirPlay with a state holder that the click can fill in.
 */
package app.ink.music

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/** One on-the-air item in the row: the cover (tap it to act on the station), title and artist,
 *  the station it aired on, and whatever the tap had to say. */
internal class OnTheAirItem(
  private val items: List<Curation>,
  private val each: Dp,
  private val scope: CoroutineScope,
) {

  @Composable
  operator fun invoke(it: LazyItemScope, i: Int) {
    // The entry at index i must be a Curation.Aired, or this cast throws.
    val item = items[i] as Curation.Aired
    // Keyed on item, so a slot that now shows a different item starts with no message.
    val said = remember(item) { mutableStateOf<String?>(null) }
    Column(
      modifier = Modifier.width(each),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      // starts with the aired art; the producer may replace it later
      val art by produceState(initialValue = item.art, item) { produceOnTheAirArt(item) }
      // a Song built from the aired item so the cover can be drawn
      val song = remember(item, art) {
        // The id joins station and title. The path also appends the art, or nothing when it is
        // null, so the path changes once art arrives.
        Song(
          id = "yair:${item.station}${item.title}",
          path = "air:${item.station}${item.title}${art ?: ""}",
          title = item.title,
          artist = item.artist,
          album = item.title,
          albumId = "",
          albumArtist = item.artist,
          duration = 0L,
          disc = 1,
          track = 0,
          year = 0,
          art = art,
        )
      }
      val st = remember(item) { Stations.known(item.station) }
      // A square box that fills the column width. Clicks on it show no visual indication.
      Box(
        modifier = Modifier
          .fillMaxWidth()
          .aspectRatio(1f)
          .clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClick = OnAirPlay(st, scope, item, said)
          ),
        contentAlignment = Alignment.TopStart
      ) {
        // Passes twice the dp value of the width as an Int, so each = 120.dp gives 240.
        CoverOf(song, item.title, Modifier.fillMaxSize(), (each.value * 2).toInt())
      }
      Spacer(Modifier.height(8.dp))
      UnderCover(item.title, item.artist)
      BasicText(
        text = "on ${item.name}",
        style = pixel(12.sp, Ink.mid)
      )
      // The message line appears only after the click has set a non-null value.
      said.value?.let {
        BasicText(
          text = it,
          style = pixel(12.sp, Ink.dim)
        )
      }
    }
  }
}
