/*
 * Builds a clip's menu as sections of label and action pairs: watch or listen, copy a short link
 * made from the clip id, and block the clip's artist.
 */
package app.ink.music

import app.ink.music.MusicVideos.Clip

// Context menu entries for a new video, grouped into sections.
internal class NewVideosMenu(

    private val open : (Page) -> Unit,

    private val c : Clip,

    private val clips : List<Clip>

) : () -> List<List<Pair<String, () -> Unit>>> {

    override fun invoke() =

        listOf( listOf( "watch" to { open( Page.Watch( c, clips ) ) },

                        "listen" to { listenTo( c ) } ),

                listOf( "copy link" to { copyText( "https://youtu.be/${c.id}" ) } ),

                listOf( "block artist" to { Blocked.blockArtist( c.artist ) } ) )
}
