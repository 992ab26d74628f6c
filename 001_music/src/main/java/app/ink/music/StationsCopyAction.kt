/*
 * Passes the station song's path to copyText, for the menu's copy-stream-link entry.
 */
package app.ink.music

internal class StationsCopyAction(
    private val x: Shown,
) : () -> Unit {
    override operator fun invoke() {
        copyText(x.song.path)
    }
}
