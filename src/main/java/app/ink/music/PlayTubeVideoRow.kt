/*
 * Row click that plays the tube videos, starting at index i.
 */
package app.ink.music

class PlayTubeVideoRow internal constructor(
    val tubeVideos: List<Song>,
    val i: Int,
) : () -> Unit {
    override fun invoke() {
        Player.play(tubeVideos, i)
    }
}
