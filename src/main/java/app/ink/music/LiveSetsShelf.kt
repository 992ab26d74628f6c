/*
 * Plays a live DJ set clip as audio, or shows a horizontal shelf of such clips with watch and
 * listen actions. listenTo wraps a clip in a one-item Song queue, hands it to YouTube and Player,
 * and may seek once playback has begun. LiveSetsShelf starts LiveSets loading and renders nothing
 * until clips arrive. It then shows one shuffled order per clip list, and every tap opens the
 * watch page with that same order.
 */
package app.ink.music

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

fun listenTo(c: MusicVideos.Clip, at: Long = 0L) {
    // Both id and albumId are the clip id prefixed with "y", and the cover comes from the clip id,
    // so the same clip always maps to the same Song id.
    val rg = app.ink.music.Song(id = "y" + c.id,
        path = "", title = c.title, albumArtist = c.artist, album = "live dj set", albumId = "y" + c.id,
        artist = c.artist, duration = 0, track = 1, disc = 0, year = 0, source = "youtube",
        art = "https://i.ytimg.com/vi/" + c.id + "/maxresdefault.jpg")
    YouTube.remember(rg)
    Player.play(listOf(rg))
    // wait up to 20s for the clip to start playing, then jump to the requested position
    if (at > 5000) CoroutineScope(Dispatchers.Main).launch {
        repeat(80) {
            delay(250)
            // Seeks only when the current song is this one and its position has moved past zero,
            // so the offset never lands on another track. The seek runs at most once, and if
            // neither condition holds within the window, no seek happens.
            if (Player.now.value?.song?.id==rg.id && Player.position.value>0) { Player.seek(at); return@launch }
        }
    }
}

@Composable
fun LiveSetsShelf(open: (Page) -> Unit) {
    // LaunchedEffect is registered before the empty check, so LiveSets.start runs once even while
    // no clips exist yet.
    val c=LiveSets.clips.shown{it.title to it.artist}; val all=c; LaunchedEffect(Unit) { LiveSets.start() }
    if (all.isEmpty()) return
    // Keyed on the list, so recomposition keeps the order and only a new clip list reshuffles it.
    val shuf=remember(all) {all.shuffled()}
    Column {
        Section("LIVE DJ SETS", "${all.size} sets from humano studios, hör berlin, the lot radio, boiler room, kiosk radio")
        Shelf(shuf.size,tile=300.dp,cover=16f/9f) { each->
            items(shuf,key={it.id}) { a->
                WithMenu({ listOf(listOf("watch" to { open(Page.Watch(a,shuf)) }, "listen" to { listenTo(a) }),
                    listOf("copy link" to { copyText("https://youtu.be/${a.id}") })) }) {
                    val mi=remember{MutableInteractionSource()}
                    Column(Modifier.width(each).clickable(interactionSource=mi,indication=null,onClick=felt{open(Page.Watch(a,shuf))})) {
                        VideoFrame(a,Modifier.fillMaxWidth().aspectRatio(16f/9f))
                        Spacer(Modifier.height(8.dp))
                        UnderCover(a.title,"${a.artist}  ·  ${MusicVideos.ago(a.at)}")
                        Row(Modifier.padding(top=4.dp),horizontalArrangement=Arrangement.spacedBy(20.dp),verticalAlignment=Alignment.Top) {
                            Word("watch",pixel(13.sp),touch=6.dp,onClick={open(Page.Watch(a,shuf))})
                            Word("listen",pixel(13.sp),touch=6.dp,onClick={listenTo(a)})
                        }
                    }
                }
            }
        }
    }
}
