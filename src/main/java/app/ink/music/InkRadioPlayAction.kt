/*
 * Click handler that starts playback at a chosen curated station and keeps the list order.
 */
package app.ink.music

internal class InkRadioPlayAction(
    private val stations: List<Stations.Curated>,
    private val c: Stations.Curated,
) : () -> Unit {
    // Queues the chosen station followed by every station after it.
    override fun invoke() {
        // With stations A, B, C and c = B, dropWhile yields B, C; if c is absent, an empty list is
        // played.
        Player.play(stations.dropWhile { st -> st != c }.map { st -> st.song })
    }
}
