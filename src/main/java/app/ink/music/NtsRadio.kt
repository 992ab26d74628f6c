/*
 * Plays an NTS mixtape channel from the radio tab: the channels shown make the queue, and play
 * starts at the chosen one.
 */
package app.ink.music

object NtsRadio {
    /** Plays [channel] with the whole channel list, from the channel's place in it. */
    fun play(channel: Pair<Song, String>, channels: List<Pair<Song, String>>) =
        Player.play(channels.map { it.first }, channels.indexOf(channel).coerceAtLeast(0))
}
