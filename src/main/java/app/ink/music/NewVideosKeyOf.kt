/*
 * Takes the clip at the index in items and returns the key function's result for it.
 */
package app.ink.music

import app.ink.music.MusicVideos.Clip

// Maps a list index to the key of the item at that index.
class NewVideosKeyOf(

    private val key : (Clip) -> Any,

    private val items : List<Clip>

) : (Int) -> Any {

    override fun invoke( index : Int ) =
        key( items[ index ] )
}
