/*
 * Interleaves three song lists into one deduplicated list in a fixed rotation, capped at a maximum
 * length.
 */
package app.ink.music

/** The blend behind a genre station. */
object GenreStation {

    /** Takes songs in turns — two from [picks], then one from [yours] and one from [theirs] —
     *  skipping any whose [key] was already taken, until [most] songs or all lists run out. */
    fun <T> blend(picks: List<T>, yours: List<T>, theirs: List<T>,
                  key: (T) -> String, most: Int = 80): List<T> {
        val p = picks.iterator()
        // The same picks iterator appears twice, so each round draws two picks in a row.
        val turn = listOf(p, p,
                          yours.iterator(), theirs.iterator())
        val seen = HashSet<String>()
        val out = ArrayList<T>()
        // Exhausted lists are skipped, so once yours and theirs run out, the remaining songs come
        // from picks alone.
        while (out.size < most && turn.any { it.hasNext() }) {
            for (it in turn) {
                if (out.size >= most) break
                while (it.hasNext()) {
                    val t = it.next()
                    // A duplicate key is discarded and the same list tries its next song, so each
                    // turn adds at most one.
                    if (seen.add(key(t))) { out.add(t); break }
                }
            }
        }
        return out
    }
}
