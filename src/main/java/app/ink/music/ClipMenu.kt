/*
 * Builds a clip's menu anew on each invoke as three ordered groups of labelled closures over the
 * clip; nothing runs until an action is chosen.
 */
package app.ink.music

import androidx.compose.runtime.State

// The menu for one clip, as groups of labelled actions, built lazily.
internal class ClipMenu(
    private val open: (Page) -> Unit,
    private val clip: MusicVideos.Clip,
    private val videos: State<List<MusicVideos.Clip>>,
) : () -> List<List<Pair<String, () -> Unit>>> {
    /**
     * The watch action reads videos.value only when tapped, so it passes the list as it is then.
     */
    override fun invoke(): List<List<Pair<String, () -> Unit>>> =
        listOf(
            listOf(
                "watch" to
                    { open(Page.Watch(clip, videos.value)) },
                "listen" to { listenTo(clip) },
            ),
            listOf("copy link" to { copyText("https://youtu.be/${clip.id}") }),
            listOf("block artist" to { Blocked.blockArtist(clip.artist) }),
        )
}
