/*
 * Builds the Listen page's lazy-list entries. Block functions on LazyListScope decide whether to
 * add a keyed item, and each item composable passes its data to a shelf composable. The
 * your-artists and for-you entries appear only when their lists are non-empty, and for-you also
 * needs a non-empty taste, so an empty source adds no item. A play word starts the player, and a
 * size callback turns a measured box into a width kept in shared Dp state.
 */
package app.ink.music

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// This file holds part of the Listen page's top-level functions: the lazy list blocks and items
// for the artists, picks, finds and videos shelves, plus the word-width helpers.
// Used here, declared in other parts:
//   @Composable private fun NewFromYours(list: List<Picks.Shown>, open: (Page) -> Unit)
//   @Composable private fun PickedForYou(list: List<ForYou.Placed<Picks.Shown>>, open: (Page) -> Unit)
//   @Composable private fun FindsShelf(k: Finds.Kind, week: Finds.Week)
//   private fun wordsWidth(words: MutableState<Dp>): Float
//   private fun setWordsWidth(words: MutableState<Dp>, f: Float)
//   private fun tubeArtistList(tubeArtists: State<out List<TubeArtist>>): List<TubeArtist>
//   private fun tasteOf(taste: State<Taste>): Taste
//   private fun yourArtistsShelf(tubeArtists: State<out List<TubeArtist>>, open: (Page) -> Unit, shelf: LazyListScope)

/**
 * The "YOUR ARTISTS" section, with its own shelf of the artists.
 */
@Composable
private fun yourArtistsItem(tubeArtists: State<List<TubeArtist>>, open: (Page) -> Unit) {
  Column {
    Section("YOUR ARTISTS", "on youtube music")
    // Inside the Shelf lambda, this is the shelf's LazyListScope, so the artists become items of
    // the inner shelf rather than of the page list.
    Shelf { yourArtistsShelf(tubeArtists, open, this) }
  }
}

private fun LazyListScope.yourArtistsBlock(tubeArtists: State<List<TubeArtist>>, open: (Page) -> Unit) {
  // The artists are read through tubeArtistList first; an empty list adds no item, so the section
  // header never shows alone. Lazy-list keys must be unique, so "tubeArtists" must differ from
  // other keys such as "for-you".
  if (tubeArtistList(tubeArtists).isNotEmpty()) { item(key = "tubeArtists") { yourArtistsItem(tubeArtists, open) } }
}

@Composable
private fun fromYoursItem(fromYours: List<Picks.Shown>, open: (Page) -> Unit) {
  NewFromYours(fromYours, open)
}

/** The finds shelves: Monday, then Friday. */
@Composable
private fun mondayFindsItem(week: Finds.Week) { FindsShelf(Finds.Kind.MONDAY, week) }

@Composable
private fun fridayFindsItem(week: Finds.Week) { FindsShelf(Finds.Kind.FRIDAY, week) }

@Composable
private fun pickedForYouItem(pickedForYou: List<ForYou.Placed<Picks.Shown>>, open: (Page) -> Unit) {
  PickedForYou(pickedForYou, open)
}

/** Picked for you, shown only when the taste isn't empty and there are picks. */
private fun LazyListScope.forYouBlock(
  pickedForYou: List<ForYou.Placed<Picks.Shown>>,
  taste: State<Taste>,
  open: (Page) -> Unit,
) {
  // Both checks must pass: with picks but an empty taste, or a taste but no picks, the item is
  // left out.
  if (!tasteOf(taste).empty && pickedForYou.isNotEmpty()) { item(key = "for-you") { pickedForYouItem(pickedForYou, open) } }
}

@Composable
private fun newVideosItem(open: (Page) -> Unit) {
  NewVideos(open)
}

/** "play this hour" when there are records for this hour, otherwise "play these". */
@Composable
private fun playThisHourWord(hourRecords: List<Record>, play: List<Record>) {
  // hourRecords only picks the label. The tap always plays the play list, e.g. no hour records and
  // ten in play gives "play these" and plays those ten.
  val label = if (hourRecords.isNotEmpty()) "play this hour" else "play these"
  Word(label, pixel(14.sp), padding = 8.dp, onClick = { Player.play(play) })
}

/** Stores the measured height minus width as the words' width, when it is positive and has changed. */
private fun wordsSizeChanged(density: Density, words: MutableState<Dp>, sz: IntSize) {
  // For example, a 300 px tall, 120 px wide box at density 2 gives 180 px, which is 90 dp. A box
  // at least as wide as it is tall gives zero or less.
  val fill = with(density) { (sz.height - sz.width).toDp() }.value
  // A non-positive fill is never stored, and an equal value is not written again.
  if (fill > 0f && fill != wordsWidth(words)) setWordsWidth(words, fill)
}
