/*
 * Builds Compose pieces for a music listening screen: a lazy list of recommended album cards, a
 * labelled horizontal shelf of albums with per-album action menus, and the menu, click and rename
 * handlers for playlist rows. Album fields decide which text, badges and menu entries appear, and
 * every tap reports a Page through the open callback. Playlist rows share a renaming MutableState
 * and a LongArray timestamp with these handlers, and deletions also update ListPicking.picked.
 */
package app.ink.music

import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Emits one lazy item per placed card, keyed by pickedForYouKey; tapping a card opens the Store
 * tab with a search for the album title.
 */
private fun LazyListScope.pickedForYou(
    list: List<ForYou.Placed<Picks.Shown>>,
    open: (Page) -> Unit,
    taste: State<My.Taste?>,
) {
    items(list, key = { pickedForYouKey(it) }) { placed ->

        Column {
            val a = placed.card.pick.album
            val owned = placed.card.owned
            // Owned albums show only the title; others append the price with two decimals, so a
            // priceUsd of 9.5 gives "Title  ·  $9.50".
            Section(if (owned) a.title else "${a.title}  ·  $${"%.2f".format(a.priceUsd)}", placed.card.blurb)

            Menu({ open(Page.Music(MusicTab.Store, search = a.title)) }) {
                AsyncImage(a.cover, null, Modifier.fillMaxSize().background(Ink.wash2), contentScale = ContentScale.Crop)

                // The transparent-to-dark gradient sits behind the bottom-aligned text so the
                // title stays readable over any cover.
                Column(Modifier.align(Alignment.BottomStart).fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xee07070B)))).padding(14.dp), verticalArrangement = Arrangement.Bottom) {
                    Text(a.title, style = TextStyle(Ink.bone, 15, 600, -0.3.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (a.artist.isNotEmpty()) Meta(a.artist, Modifier.basicMarquee().padding(top = 1.dp))

                    if (placed.card.why.isNotEmpty())
                        // The reasons are joined with a dot, so ["A", "B"] reads "since you play A
                        // · B"; the marquee scrolls text that is too long for one line.
                        Text("since you play ${placed.card.why.joinToString(" · ")}", style = TextStyle(Ink.fade, 9, 400, 0.2.sp), maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.basicMarquee().padding(top = 1.dp))
                }

                if (owned) Text("yours", Modifier.padding(8.dp).panel(.6f), style = TextStyle(Ink.bone, 9))
            }
        }
    }
}

/**
 * Puts the whole shelf in a single lazy item; inside it albums are keyed by id, and lazy lists
 * need those keys to be unique.
 */
private inline fun LazyListScope.records(label: String, line: String, albums: List<Album>, crossinline open: (Page) -> Unit) {
    item {
        Column {
            Section(label.uppercase(), line)

            Shelf { items(albums, key = { it.id }) { a ->
                Column {
                    Column(Modifier.width(128.dp).menu {
                        // The same "save offline" label toggles: kept albums have their stored
                        // copy deleted, others are saved. Albums already in the library open
                        // Passage, and the rest are joined to it.
                        if (a.kept) "save offline" caught { Store.delete(a.id) } else "save offline" call { Store.save(a.id) }; if (a.on) "in library" call { open(Page.Passage) } else "add to library" caught { Records.join(a.id) } }) {

                    Menu({ open(Page.Music(MusicTab.Passage, albumId = a.id)) }) {
                        AsyncImage(a.cover, null, Modifier.fillMaxSize().background(Ink.wash2), contentScale = ContentScale.Crop)
                        // The diamond marks albums that are kept offline.
                        if (a.kept) Glyph("◆", Modifier.align(Alignment.BottomEnd).padding(5.dp).panel(.55f), ink = Ink.bone, px = 8)
                    }

                    Text(a.title, maxLines = 2, overflow = TextOverflow.Ellipsis, style = TextStyle(Ink.bone, 12, 500),
                         modifier = Modifier.padding(top = 5.dp))
                    // The packet count appears only when it is positive.
                    if (a.packets > 0) Meta("${a.packets} packets", Modifier.padding(top = 1.dp))
                }
            } } }
        }
    }
}

// The playlist's menu in three groups: opening and playing, list actions, and deleting.
// Lists made here can be renamed, duplicated and saved; others are renamed only when served.
private fun listRowMenu(
    onClick: () -> Unit,
    here: Boolean,
    p: Server.Playlist,
    renaming: MutableState<Boolean>,
    served: Boolean,
): List<List<Pair<String, () -> Unit>>> = listOf(
    listOf(
        "open" to onClick,
        "play" to { playList(p.id) },
        "shuffle" to { playList(p.id, true) },
    ),
    if (here) listOf(
        "rename" to { renaming.value = true },
        "duplicate" to { duplicateAsYours(p); Unit },
        "save as .inkmusic" to {
            // Exports only when HereLists finds the list; otherwise nothing is saved. The trailing
            // Unit fits the lambda to the pair's type.
            HereLists.of(p.id)?.let { ListOut.save(it.name, "inkmusic", ListOut.inkmusic(it.name, it.songs)) }
            Unit
        },
    ) else listOfNotNull(
        if (served) "rename" to { renaming.value = true } else null,
        "duplicate as your list" to { duplicateAsYours(p); Unit },
    ),
    if (here) listOf("delete list" to {
        HereLists.delete(p.id)
        // Also removes the id from the picked set, so a deleted list does not stay selected.
        ListPicking.picked.value -= p.id
    }) else emptyList(),
)

// Ignored while renaming and within 400 ms of a click already handled
private fun listRowClick(handled: LongArray, onClick: () -> Unit, renaming: MutableState<Boolean>) {
    // handled[0] holds the last handled click time: with handled[0] at 1000, a click at 1300 is
    // dropped and one at 1400 goes through.
    if (!renaming.value && System.currentTimeMillis() - handled[0] >= 400L) {
        // Selection is cleared before the click action runs.
        ListPicking.clear()
        onClick()
    }
}

private fun listRowRenamed(p: Server.Playlist, renaming: MutableState<Boolean>, name: String) {
    renameList(p.id, name)
    // Rename mode ends only after renameList returns.
    renaming.value = false
}
