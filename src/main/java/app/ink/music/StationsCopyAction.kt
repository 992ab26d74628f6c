/*
 * Passes the station song's path to ListOut.copy, for the menu's copy-stream-link entry.
 */
package app.ink.music

internal class StationsCopyAction(
    private val x: Shown,
) : () -> Unit {
    override operator fun invoke() {
        ListOut.copy(x.song.path)
    }
}
