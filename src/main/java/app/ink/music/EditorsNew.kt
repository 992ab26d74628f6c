/*
 * Turns playlist tracks that were already read into two outputs: a shelf of album records, and a
 * flat song list in which each song carries its list name. Both shelf and songs score each list by
 * summing, over its tracks, the highest near score among each track's artists. Lists scoring above
 * zero come first, highest score first, then the fixed UNKNOWN lists that were read; repeated
 * names are dropped and the result is cut to the requested count. Chosen lists are then read
 * round-robin, index by index. read is the only method that fetches, and none of them holds state.
 */
package app.ink.music

// YouTube Music's editorial new-release playlists, read and ranked into shelves of album
// records and into an interleaved song list. A read that fails returns an empty list.

object EditorsNew {
  // list name to playlist id
  val LISTS =
    listOf(
      "fresh new indie" to "RDCLAK5uy_mA3uToE28jqsXw85IA7hwbrQP4HDoKDBM",
      "new alternative indie" to "RDCLAK5uy_l4QirOJJ99DTK5t5h7PdS_apsSClRfPpc",
      "your new alternative" to "RDCLAK5uy_n1quIxbUdCfJDCklZQxyss75yUKLp1oMQ",
      "new alt-rock" to "RDCLAK5uy_mFnNPSTd-qlOftBsmv3L_zPxZQtkhiiQg",
      "new rock" to "RDCLAK5uy_mHLCuEiu46C-PlUU4vF5eLKw-IfPNlWQU",
      "new metal" to "RDCLAK5uy_kvoM_zNp2def1e49ddEJhTdsPdA_uJQBc",
      "new electronica" to "RDCLAK5uy_kBbljBMZ2exMXUc3MZdtXHsMwvGqf3eE8",
      "chemistry: fresh dance" to "RDCLAK5uy_nHGuTnohZ82uuk0HQle7s-UgP7h3aoCqg",
      "new r&b" to "RDCLAK5uy_nGZRi-an-ruqiZlNJSGhCDHucdp2FBNfI",
      "pop fresh" to "RDCLAK5uy_nOwL35BM_GUTEbdbw_9FmvQhPWWdd3sAg",
      "clout rising: new hip-hop" to "RDCLAK5uy_k7O9KByATGA1TqFYhyOkylpJ6fM1avtww",
      "the new roots" to "RDCLAK5uy_lIW3ypboNs_OcFEJgmrdMIF0PPgCJyT6s",
      "new jazz impressions" to "RDCLAK5uy_nlJdxcHTlQmkhdN48_-8CjPKyja3x86tQ",
      "country's new crop" to "RDCLAK5uy_n0vqPVYwwLGVv8XMpjj7IovO50hqegreo",
      "released" to "RDCLAK5uy_k5n4srrEB1wgvIjPNTXS9G1ufE9WQxhnA",
      "latin now" to "RDCLAK5uy_lOAAW-PX5XUed76iQefCxkOXd6m6ZvyiM",
      "latin pop before it breaks" to "RDCLAK5uy_lXoTYt3x31LVKo68NbfKdOK1EM98qBDbI",
      "new tropical generation" to "RDCLAK5uy_kmwgk4Dlix6W33hNl4gaZtO8Iup18nDUM",
      "afrobeats now" to "RDCLAK5uy_kmq8ZD0NbHbKkZZ6frtlEjd8khfeZrAd0",
      "fresh sparkling k-pop" to "RDCLAK5uy_kpuUbU8iJ4nMJCwXTKm94T4eO9ixEWY4I",
      "brand new korean r&b" to "RDCLAK5uy_kF8by5xrvesd2WJVI1iANa2rJKVtNKRzI",
      "new j-rock" to "RDCLAK5uy_kPg2TV0-JyQhvB-uciA1_WNUELIv6vKGk",
      "new music hindi" to "RDCLAK5uy_nNhhgRET3NcJ4SJBvqhAIJ6t7vjsQYowc",
      "new music punjabi" to "RDCLAK5uy_mk3xwsayv9PxawuXS-U6ao9eMeNmSwYAM",
      "new indian indie" to "RDCLAK5uy_l8jPcXx__5Dsu2D7vTiXPlO8pZhZsjBFk",
      "fresh arabic" to "RDCLAK5uy_kkDewCncbIEmpbXsGk-2OLy9aWQLMO2-g",
      "hotlist rap francophone" to "RDCLAK5uy_kFeijgv9TyjJ78k-kWLgCrdFr-2iS5lGM",
    )

  // lists offered after the near-scored ones, whatever their score
  private val UNKNOWN =
    listOf(
      "fresh new indie",
      "new alternative indie",
      "new alt-rock",
      "new electronica",
      "your new alternative",
      "the new roots",
    )

  /**
   * Reads the tracks of one playlist. Returns an empty list when the read fails.
   */
  fun read(id: String, tube: InnerTube = InnerTube()): List<InnerTube.Track> =
    runCatching { tube.tracks("VL$id", 100) }.getOrDefault(emptyList())

  /**
   * The chosen list names and their album records.
   */
  class Shelf(val lists: List<String>, val records: List<InnerTube.Track>)

  /**
   * Scores each list by how near its artists are, picks the strongest lists followed by the
   * UNKNOWN ones, and interleaves their album records, one per album, near records first.
   */
  fun shelf(
    read: List<Pair<String, List<InnerTube.Track>>>,
    near: (String) -> Double,
    lists: Int = 4,
  ): Shelf {
    // Each entry keeps the list name, only the tracks passing record, and a score summed over
    // every track of the list. Lists with no record are dropped, so they cannot be chosen even
    // through UNKNOWN.
    val scored =
      read
        .map { (name, songs) -> Triple(name, songs.filter(::record), songs.sumOf { shelfOf(near, it) }) }
        .filter { it.second.isNotEmpty() }
    // strongest near lists first, then the UNKNOWN lists
    val nearest = scored.filter { it.third > 0.0 }.sortedByDescending { it.third }
    // UNKNOWN lists come in their fixed order, and only if they survived the filter above; a name
    // absent from read yields nothing.
    val extra = UNKNOWN.mapNotNull { n -> scored.firstOrNull { it.first == n } }
    // A list that scored above zero and is also in UNKNOWN keeps its earlier, score-ranked place,
    // because distinctBy keeps the first entry.
    val distinct = (nearest + extra).distinctBy { it.first }
    // With lists = 4 and three near lists, only the first UNKNOWN list found fills the last slot.
    val chosen = distinct.take(lists)
    // records taken round-robin across the chosen lists, one per album
    val records =
      chosen.map { it.second }
        .let { p -> val n = p.maxOfOrNull { it.size } ?: 0; (0 until n).flatMap { i -> p.mapNotNull { it.getOrNull(i) } } }
        .distinctBy { it.albumId }
    // near records, strongest first, then the rest in order
    val (close, rest) = records.partition { shelfOf(near, it) >= 0.3 }
    // Records scoring 0.3 or more are sorted by score, and those below keep their round-robin
    // order. For example, scores 0.2, 0.5, 0.9 come out as 0.9, 0.5, 0.2.
    return Shelf(chosen.map { it.first }, close.sortedByDescending { shelfOf(near, it) } + rest)
  }

  /**
   * Picks lists like [shelf] and interleaves all their songs, each paired with its list name,
   * skipping songs already taken.
   */
  fun songs(
    read: List<Pair<String, List<InnerTube.Track>>>,
    near: (String) -> Double,
    lists: Int = 5,
  ): List<Pair<String, InnerTube.Track>> {
    // Unlike shelf, every track is kept and scored here, and only empty lists are dropped.
    val scored =
      read
        .filter { it.second.isNotEmpty() }
        .map { (name, songs) -> Triple(name, songs, songs.sumOf { songsOf(near, it) }) }
    val nearest = scored.filter { it.third > 0.0 }.sortedByDescending { it.third }
    val extra = UNKNOWN.mapNotNull { n -> scored.firstOrNull { it.first == n } }
    // Each chosen list becomes its tracks paired with the list name, so every result can say which
    // list it came from.
    val chosen =
      (nearest + extra).distinctBy { it.first }.take(lists).map { t -> t.second.map { t.first to it } }
    // Interleaving runs to the length of the longest list, and getOrNull skips lists that are
    // shorter. For lists A of 3 songs and B of 1, the order is A0, B0, A1, A2.
    val n = chosen.maxOfOrNull { it.size } ?: 0
    // A song found in several lists keeps only its first pair, so it is credited to the list that
    // reached it earliest in the interleave.
    return (0 until n).flatMap { i -> chosen.mapNotNull { it.getOrNull(i) } }.distinctBy { it.second.videoId }
  }

  // a track counts as an album record when it has an album whose name doesn't just
  // repeat the track title, and the album passes NewOut
  private fun record(t: InnerTube.Track): Boolean {
    val album = t.album ?: return false
    if (t.albumId == null) return false
    // Both names are folded and reduced to letters and digits, so punctuation and spacing don't
    // affect the comparison.
    val a = Curation.folded(album).filter { it.isLetterOrDigit() }
    // Everything from " (" onward is cut from the title, so a suffix in parentheses doesn't stop a
    // match.
    val s = Curation.folded(t.title).substringBefore(" (").filter { it.isLetterOrDigit() }
    // Prefix checks in both directions reject an album that equals the title, extends it or is a
    // leading part of it. An empty s makes a.startsWith(s) true, so that track is rejected.
    return a.isNotEmpty() && !a.startsWith(s) && !s.startsWith(a) && NewOut.kept(album, "album")
  }

  // score of the track's nearest artist, 0 when it has none
  private fun shelfOf(near: (String) -> Double, t: InnerTube.Track): Double = t.artists.maxOfOrNull(near) ?: 0.0

  // score of the track's nearest artist, 0 when it has none
  private fun songsOf(near: (String) -> Double, t: InnerTube.Track): Double = t.artists.maxOfOrNull(near) ?: 0.0
}
