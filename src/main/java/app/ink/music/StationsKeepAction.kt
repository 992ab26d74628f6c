/*
 * Passes the station's song and said text to KeptStations.toggle.
 */
package app.ink.music

internal class StationsKeepAction(
    private val x: Shown,
) : () -> Unit {
    override operator fun invoke() {
        KeptStations.toggle(x.song, x.said)
    }
}
