/*
 * Packs a record and a start index into a no-argument callback that starts Player playback.
 */
package app.ink.music

internal class RecordPlayAction(private val record: List<Song>, private val index: Int) : () -> Unit {
    override fun invoke() = Player.play(record, index)
}
