/*
 * Keeps each tab's chosen sort and direction in a shared state flow, restores them from a JSON
 * file in start, and rewrites that file on every tap. order then applies a choice to a list, using
 * the caller's comparator, seed and score function. start should run before tap; otherwise the
 * first tap saves a file holding only the tabs touched so far.
 */
package app.ink.music

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/** The dial each tab shows — by what kind of thing it arranges. */
object Sorts {
  val RECORDS = listOf(Sort.AZ, Sort.ARTIST, Sort.YEAR, Sort.ADDED, Sort.LATELY, Sort.COLOUR, Sort.SHUFFLE)
  val ARTISTS = listOf(Sort.AZ, Sort.MOST, Sort.LATELY, Sort.FORGOTTEN, Sort.SHUFFLE)
  val SONGS = listOf(Sort.AZ, Sort.ARTIST, Sort.YEAR, Sort.ADDED, Sort.HOUR, Sort.LATELY, Sort.MOST, Sort.FORGOTTEN, Sort.LENGTH)

  data class Chosen(val sort: Sort = Sort.AZ, val turned: Boolean = false)

  private val _chosen = MutableStateFlow<Map<String, Chosen>>(emptyMap())
  val chosen: StateFlow<Map<String, Chosen>> = _chosen
  /**
   * A tab with no entry reads as A–Z, unturned.
   */
  fun of(tab: String): Chosen = _chosen.value[tab] ?: Chosen()

  private val file = File(Home.dir, "sorts.json")

  /** Reads every tab's own sort back from disk. */
  fun start() {
    // A missing or unreadable file yields an empty object, so every tab starts at A–Z, unturned.
    val o = runCatching { JSONObject(file.readText()) }.getOrDefault(JSONObject())
    _chosen.value = listOf("albums", "artists", "songs").associateWith { tab ->
      val sort = Sort.entries.firstOrNull { it.name == o.optString("sort-$tab") } ?: Sort.AZ
      // A saved song sort that the songs tab doesn't offer falls back to A–Z.
      val answerable = if (tab == "songs" && sort !in SONGS) Sort.AZ else sort
      Chosen(answerable, o.optBoolean("sort-$tab-turned"))
    }
  }

  /** Tapping the order already in hand turns it over, or for shuffle rolls again;
   *  any other order is taken unturned. The choices are saved to disk. */
  fun tap(tab: String, s: Sort) {
    val was = of(tab)
    val next = when {
      was.sort != s -> Chosen(s)
      s == Sort.SHUFFLE -> Order.reshuffle().let { was }   // a new roll, lean kept
      else -> was.copy(turned = !was.turned)
    }
    // Only this tab's entry is replaced, and then the whole map is written, with keys such as
    // sort-songs and sort-songs-turned.
    _chosen.value = _chosen.value + (tab to next)
    val o = JSONObject()
    _chosen.value.forEach { (t, c) -> o.put("sort-$t", c.sort.name).put("sort-$t-turned", c.turned) }
    // A failed write is dropped, and the in-memory choice still stands.
    runCatching { Home.write(file, o.toString()) }
  }

  fun <T> order(
    list: List<T>,
    chosen: Chosen,
    seed: Long,
    key: (T) -> String,
    compare: Comparator<T>? = null,
    score: (T) -> Double?,
  ): List<T> {
    val out = when (chosen.sort) {
      Sort.AZ -> list
      Sort.ARTIST -> if (compare != null) list.sortedWith(compare) else list
      Sort.SHUFFLE -> Order.of(list, seed, key)
      else -> {
        // Scored items go highest first; unscored ones always follow, untouched by turning.
        val (scored, rest) = list.map { it to score(it) }.partition { it.second != null }
        // With scores 3, none and 5, this gives 5, 3 and then the unscored item. Turned, it gives
        // 3, 5 and then that item. Returning here keeps the final reversal from flipping the list
        // a second time.
        val s = scored.sortedByDescending { it.second }.map { it.first }
        return (if (chosen.turned) s.reversed() else s) + rest.map { it.first }
      }
    }
    return if (chosen.turned) out.reversed() else out
  }
}
