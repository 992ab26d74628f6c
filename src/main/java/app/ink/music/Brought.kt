/*
 * Holds one user's listening taste and moves it to and from a JSON file. The companion's weigh and
 * past turn ranked artist counts into the artists map and the drifted-away list. read and write
 * convert a Brought to and from a JSON object with keys from, user, at, artists, songs and past.
 */
package app.ink.music

import java.io.File
import kotlin.math.max
import kotlin.math.pow
import org.json.JSONArray
import org.json.JSONObject

/*
 * One person's listening taste, stored as a single file: weighted artists, songs and
 * the artists they have drifted away from.
 */
data class Brought(
    val from: String,
    val user: String,
    val at: Long,
    val artists: Map<String, Double>,
    val songs: List<Pair<String, String>>, // artist, title
    val past: List<String> = emptyList(),  // all-time favourites missing from last year's top
) {
    // Same taste with every name matching `out` dropped from artists, songs and past.
    fun without(out: (String) -> Boolean) = copy(
        artists = artists.filterKeys { !out(it) },
        songs = songs.filter { !out(it.first) },
        past = past.filter { !out(it) },
    )

    companion object {
        /*
         * Each range pairs artist counts with its ceiling `most`; a count n is weighted
         * most * (n / top)^0.8, where top is the range's highest count. An artist keeps its
         * highest weight across ranges, and every loved artist gets at least 0.15.
         */
        fun weigh(ranges: List<Pair<List<Pair<String, Double>>, Double>>, loved: List<String>): Map<String, Double> =
            HashMap<String, Double>().also { map ->
                for ((counts, most) in ranges) {
                    // Each range is scaled by its own top count, so an empty or all-zero range is
                    // skipped instead of dividing by zero.
                    val top = counts.maxOfOrNull { it.second } ?: 0.0
                    if (top <= 0) continue
                    for ((name, n) in counts)
                        if (name.isNotBlank() && n > 0)
                            // For counts a=10 and b=5 with most 1.0, a weighs 1.0 and b weighs
                            // 0.5^0.8, about 0.57; a later range can only raise a weight.
                            map[name] = max(map[name] ?: 0.0, most * (n / top).pow(0.8))
                }
                for (name in loved)
                    // Runs after every range, so the 0.15 floor holds whether or not a loved
                    // artist appeared in any count.
                    if (name.isNotBlank()) map[name] = max(map[name] ?: 0.0, 0.15)
            }

        /*
         * Up to 30 of the top 60 all-time artists whose bare name isn't among last year's.
         * Empty when there is nothing for last year.
         */
        fun past(allTime: List<Pair<String, Double>>, lastYear: List<Pair<String, Double>>): List<String> {
            if (lastYear.isEmpty()) return emptyList()
            // Both sides go through Taste.bare, so names that bare to the same value count as a
            // match.
            val now = lastYear.mapTo(HashSet()) { Taste.bare(it.first) }
            // allTime order is kept, so the highest all-time artists come first.
            return allTime.take(60).map { it.first }
                .filter { it.isNotBlank() && Taste.bare(it) !in now }.take(30)
        }

        // Null when the file can't be read or parsed.
        fun read(f: File, from: String): Brought? = runCatching {
            // A missing user or artists key, or a malformed entry, throws here and makes read
            // return null.
            val o = JSONObject(readText(f))
            // from falls back to the argument, and at is read only when a from key exists,
            // otherwise 0.
            Brought(
                from = o.optString("from", from),
                user = o.getString("user"),
                at = if (o.has("from")) o.getLong("at") else 0L,
                artists = HashMap<String, Double>().also { m -> o.getJSONObject("artists").run { keys().forEach { m[it] = getDouble(it) } } },
                songs = o.optJSONArray("songs")?.let { ja -> (0 until ja.length()).map { ja.getJSONArray(it).let { p -> p.getString(0) to p.getString(1) } } } ?: emptyList(),
                past = o.optJSONArray("past")?.let { ja -> (0 until ja.length()).map { ja.getString(it) } } ?: emptyList()
            )
        }.getOrNull()

        // Failures inside runCatching are dropped, so callers get no sign that the file was not
        // written.
        fun write(f: File, b: Brought) {
            val artists = JSONObject(); b.artists.forEach { (k, v) -> artists.put(k, v) }
            val songs = JSONArray(); b.songs.forEach { (a, t) -> songs.put(JSONArray().put(a).put(t)) }
            runCatching {
                val past = JSONArray(); b.past.forEach { past.put(it) }
                Keep.write(f, JSONObject().put("from", b.from).put("user", b.user).put("at", b.at)
                    .put("artists", artists).put("songs", songs).put("past", past).toString())
            }
        }
    }
}
