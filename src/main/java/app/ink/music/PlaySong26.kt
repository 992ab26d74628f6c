/*
 * Callback that starts playback of a one-song list holding the captured song.
 */
package app.ink.music

private class PlaySong26(private val song: Song) : () -> Unit { override fun invoke() { Player.play(listOf(song)) } }
