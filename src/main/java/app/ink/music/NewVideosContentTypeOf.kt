/*
 * Takes the clip at the index in items and passes it to the content-type function, whose result
 * may be null.
 */
package app.ink.music

import app.ink.music.MusicVideos.Clip

// Maps a list index to the content type of the item at that index.
class NewVideosContentTypeOf(

    private val contentType : (Clip) -> Any?,

    private val items : List<Clip>

) : (Int) -> Any ? {

    override fun invoke( index : Int ) =
        contentType( items[ index ] )
}
