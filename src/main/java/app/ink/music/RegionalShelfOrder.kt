/*
 * Orders mood shelves so that regional shelves the user hasn't opened sink last.
 */
package app.ink.music

/** Regional shelves the user has not opened sink to the bottom. */
class RegionalShelfOrder(private val opened: String) : Comparator<InnerTube.Shelf> {
  override fun compare(a: InnerTube.Shelf, b: InnerTube.Shelf): Int {
    fun quiet(s: InnerTube.Shelf) = Moods.REGIONAL.any { it in s.title.lowercase() && it !in opened }
    // false sorts before true, so shelves that are not quiet come first.
    return compareValues(quiet(a), quiet(b))
  }
}
