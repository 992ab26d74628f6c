/*
 * Builds the Listen home screen as one lazy column. It first collects many state sources during
 * composition, then emits a fixed run of leading shelves, then the optional shelves in the order
 * that shelfOrder() returns. Each optional shelf is a lambda stored under a string key, and it
 * adds items to the column only when the order list names that key. The lambdas only read the
 * collected values; the one piece of local state the page writes is the know-me dismissal flag.
 */
package app.ink.music

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

@Composable
/** The Listen page: what you'd want to hear, on one scrolling front page. */
fun ListenPage(open: (Page) -> Unit) {
    val heard by Listening.collect()
    val onRepeat by onRepeatRecords()
    val tubeLists by Tube.lists()
    val tubeRecords by Tube.records()
    val tubeArtists by Tube.artists()
    val tubeMixes by Tube.mixes()
    val taste by Taste.collect()
    val made by madeForYou()
    val spotifyPass by SpotifyPass.collect()
    val spotifyHome by spotifyHomePicture()
    val episodes by episodeShelf()
    val mixtapes by mixtapeShelf()
    val because by becauseYouPlayed()
    val newest by newestRecords()
    val lists by shelfLists()
    val update by Update.taken()
    val shut by OfflineWall.shut()
    val brought by Brought.collect()
    val finds by Finds.collect()
    // Starts false and is kept with remember, so a dismissal holds across recompositions but
    // resets once this page leaves composition.
    var knowMeShut by remember { mutableStateOf(false) }
    val sinceAt by sinceListening()
    val firstHeard by History.firstListen()
    val mixes = mixes()
    val newTo = newToYou()
    val tubeFresh = tubeFresh()
    val uploads = uploads()
    val fromYours = fromTheLast()
    val pickedForYou = pickedForYou()
    val lately = lately()
    val forgotten = forgotten()
    val keptRecords = Snaphot.records()
    // The hour: what you play through a day, counted once for the shelves that read it.
    val day = dailyShelfList()
    val first = orderedShelf(heard.plays, day)
    // Both hour lists come from the same ordered shelf, first, so the songs and records that the
    // yours shelf shows stay in step with each other.
    val hourSongs = dailySongList(first)
    val hourRecords = dailyRecordList(first)
    val mixScope = rememberCoroutineScope()
    // Read once per composition and handed to YoursShelf, so the time it uses moves forward only
    // when the page recomposes.
    val now = System.currentTimeMillis()
    val order = shelfOrder()
    // Stays empty whenever sinceAt is null, so the since shelf below needs both a timestamp and at
    // least one line.
    val sinceLines = sinceAt?.let { sinceLooks(it) }.orEmpty()
    val continued = Continue.offer()
    val home = homeListState("listen")

    ListeningScaffold(home = home) { pad ->
        LazyColumn(
            state = home.state,
            modifier = Modifier.padding(pad),
        ) {
            cascading {
                // These leading shelves always come before the ordered ones, in this fixed order,
                // whatever shelfOrder() returns.
                if (shut) {
                    item(key = "shut") { ShutShelf() }
                }
                update?.let { u -> item(key = "update") { UpdateShelf(u) } }
                continued?.let { offer -> item(key = "continue") { ContinueShelf(offer, this) } }
                // Skipped when there is no first listen, or when Eggs.anniversary of its time is
                // zero or less.
                firstHeard
                    ?.takeIf { Eggs.anniversary(it.at) > 0 }
                    ?.let { f -> item(key = "anniversary") { AnniversaryShelf(f, this) } }
                // Shown until the library knows you, unless dismissed.
                if (!Local.on && brought.isEmpty() && heard.plays.size < 40 && !knowMeShut) {
                    // With Local off, nothing brought and 39 plays, the shelf shows. The 40th play
                    // hides it, and so does tapping shut, which sets knowMeShut and recomposes the
                    // page without it.
                    item(key = "know-me") { KnowMeShelf(onShut = { knowMeShut = true }) }
                }
                if (sinceAt != null && sinceLines.isNotEmpty()) {
                    item(key = "since") { SinceShelf(sinceLines, sinceAt) }
                }
                item(key = "frequency") { LibraryProfileShelf() }
                item(key = "doors") { DoorsShelf(open) }
                // Shelves by key; drawn below in the user's order, unknown keys skipped.
                val shelves = LinkedHashMap<String, () -> Unit>()
                shelves["dialedIn"] = { item(key = "dialedIn") { DialedInShelf(open, this) } }
                shelves["onRepeat"] = { onRepeatShelf(onRepeat) }
                shelves["uploads"] = {
                    if (uploads.isNotEmpty()) item(key = "uploads") { UploadsShelf(uploads, this) }
                }
                shelves["tubeLists"] = { tubeListsShelf(tubeLists, open) }
                shelves["tubeRecords"] = { tubeRecordsShelf(tubeRecords, open) }
                shelves["fresh"] = {
                    if (tubeFresh.isNotEmpty()) item(key = "tubeFresh") { TubeFreshShelf(tubeFresh, open, this) }
                }
                shelves["tubeArtists"] = { tubeArtistsShelf(tubeArtists, open) }
                shelves["kept"] = {
                    records("kept on this ${if (Home.mac) "mac" else "computer"}",
                        "there with no signal", keptRecords, open)
                }
                // Unlike most shelves, this item, like the mixes, yours and newToYou items, gets
                // no key, so the lazy list tracks it by position.
                shelves["fromYours"] = {
                    if (fromYours.isNotEmpty())
                        item { FromYoursShelf(fromYours, open, this) }
                }
                // The monday and friday entries exist only when finds holds that kind. Otherwise
                // their keys in the order have no entry and are passed over.
                finds[Finds.Kind.MONDAY]?.let { week ->
                    shelves["monday"] = { item(key = "monday") { MondayShelf(week, this) } }
                }
                finds[Finds.Kind.FRIDAY]?.let { week ->
                    shelves["friday"] = { item(key = "friday") { FridayShelf(week, this) } }
                }
                shelves["forYou"] = { forYouShelf(pickedForYou, taste, open) }
                // Songs-only hides the video shelf.
                if (!SongsOnly.on.value)
                    shelves["videos"] = { item(key = "videos") { VideosShelf(open, this) } }
                shelves["yourMix"] = {
                    if (TempoMixes.yoursSize() >= 20)
                        item(key = "yourmix") { YourMixShelf() }
                }
                shelves["yours"] = {
                    if (first.isNotEmpty())
                        item { YoursShelf(hourSongs, hourRecords, now, first, open, this) }
                }
                shelves["madeForYou"] = { madeShelf(made) }
                shelves["spotify"] = { spotifyShelf(open, spotifyPass, spotifyHome) }
                shelves["tubeMixes"] = { tubeMixesShelf(tubeMixes, open) }
                shelves["episodes"] = { episodesShelf(episodes) }
                shelves["mixes"] = {
                    if (mixes.isNotEmpty())
                        item { MixesShelf(mixes, mixScope, this) }
                }
                shelves["nts"] = { ntsShelf(mixtapes) }
                shelves["because"] = { becauseShelf(because, open) }
                shelves["newToYou"] = {
                    if (newTo.isNotEmpty())
                        item { NewToYouShelf(open, this) }
                }
                shelves["jumpBack"] = { records("lately", "the records you've played lately",
                    lately, open) }
                shelves["forgotten"] = { records("forgotten favorites",
                    "ones you loved, quiet for a while", forgotten, open) }
                shelves["newest"] = { newestShelf(open, newest) }
                shelves["lists"] = { listsShelf(lists, open) }
                // The map's insertion order plays no part in layout. A shelf appears only if the
                // order names its key, and a lambda that adds nothing, such as uploads with an
                // empty list, leaves no gap.
                order.forEach { shelves[it]?.invoke() }
            }
        }
    }
}
