/*
 * Lists every navigation destination as a sealed set of variants, so a `when` over a Page can be
 * exhaustive. Each variant carries its destination's arguments, and data classes and objects
 * compare by value.
 */
package app.ink.music

/**
 * A page the user can navigate to.
 */
sealed interface Page {
    /**
     * Both fields take part in equality, so one name with and without an id gives two unequal
     * pages.
     */
    data class Artist(val name: String, val id: String = "") : Page

    data class Smart(val id: String) : Page

    data class Tube(val album: TubeAlbum) : Page

    data class List(val id: String, val name: String) : Page

    data class Record(val id: String, val song: Song? = null) : Page

    data class Words(val title: String, val artist: String) : Page

    data class AddTo(val song: Song) : Page

    data class Version(val song: Song) : Page

    /**
     * The nested List variant shadows the standard List inside this interface, so the full name is
     * needed.
     */
    data class AddToMany(val songs: kotlin.collections.List<Song>) : Page

    /** A podcast, by its feed. [first] is optional; pages are equal when their feeds are. */
    class Show(val feed: String, val first: Podcasts.Show? = null) : Page {
        override fun equals(other: Any?): Boolean = other is Show && other.feed == feed

        /**
         * Hashes only the feed, matching equals, so equal pages land together in sets and maps.
         */
        override fun hashCode(): Int = feed.hashCode()
    }

    data object Year : Page

    data object ChartsAll : Page

    data class Chart(val chart: Charts.Chart) : Page

    data object NewReleases : Page

    data object Import : Page

    data object AllMoods : Page

    data class Mood(val mood: InnerTube.Mood) : Page

    data class Festival(val name: String) : Page

    data class SmartEdit(val id: String?) : Page

    data object Queue : Page

    data object Playing : Page

    data object Find : Page

    data object Settings : Page

    data object PlayOn : Page

    data class SpotifyList(val item: SpotifyHome.Item) : Page

    data class Watch(
        val clip: MusicVideos.Clip,
        val list: kotlin.collections.List<MusicVideos.Clip> = emptyList(),
    ) : Page
}
