/*
 * Holds the equalizer state, turns it into audio filter strings, and looks up headphone
 * corrections. The state flow starts from read(); set() publishes a new State, passes it to
 * Player, then writes JSON under the same keys read() parses. Presets and corrections are ten-band
 * lists in hundredths of a dB, which combined() sums and filters() renders as a pre-gain volume
 * stage plus ten equalizer stages. The parsed headphone index is kept in memory, find() ranks it,
 * and correction() fetches one profile.
 */
package app.ink.music

import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

// Ten-band EQ. Levels are hundredths of a dB. The chain is gain-neutralised: the
// highest boost above zero is pulled off the volume filter, so boosts can't clip.
object Eq {
  data class Bands(val hz: List<Int>, val min: Int, val max: Int)

  val TEN = listOf(31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000)
  /**
   * 1200 hundredths is ±12 dB, the clamp used by every level list here.
   */
  const val RANGE = 1200
  val bands = Bands(TEN, -1200, 1200)

  data class State(
    val on: Boolean = false,
    val preset: String = "flat",
    val levels: List<Int> = emptyList(),
    val phones: String = "",
    val correction: List<Int> = emptyList(),
    val corrected: Boolean = false,
    val shape: List<Int> = emptyList(),
  ) {
    // Short label: the corrected headphone's name and the preset, joined.
    val label: String get() = listOf(
      phones.substringBefore(" · ").lowercase().takeIf { corrected && it.isNotEmpty() },
      preset.takeIf { it != "flat" },
    ).filterNotNull().joinToString(" + ").ifEmpty { "flat" }
    // Empty levels or all zeros give false even when on.
    val shaping: Boolean get() = on && levels.any { it != 0 }
  }

  // Preset shapes in dB, as short breakpoint curves interpolated over the ten bands.
  val presets = linkedMapOf(
    "flat" to listOf(0f, 0f, 0f, 0f, 0f),
    "bass" to listOf(6f, 4f, 0f, 0f, 0f),
    "warm" to listOf(3f, 2f, 0f, -1f, -2f),
    "vocal" to listOf(-2f, 0f, 3f, 3f, 0f),
    "bright" to listOf(0f, 0f, 0f, 3f, 5f),
    "loudness" to listOf(5f, 2f, -1f, 2f, 4f),
  )

  /**
   * An unknown preset name yields ten zeros; a known one maps each band index onto a fractional
   * position along the breakpoints.
   */
  fun levels(preset: String): List<Int> {
    val points = presets[preset] ?: return TEN.map { 0 }
    return TEN.indices.map { index ->
      val place = index * (points.size - 1f) / (TEN.size - 1)
      val below = place.toInt().coerceAtMost(points.size - 1)
      val above = (below + 1).coerceAtMost(points.size - 1)
      // For "bass" at index 1, place = 4/9 ≈ 0.444, so blend = 6 + (4 − 6)·0.444 ≈ 5.11 dB, which
      // becomes 511; at index 9, below and above are both 4, so the last point is used as is.
      val blend = points[below] + (points[above] - points[below]) * (place - below)
      (blend * 100).toInt().coerceIn(-RANGE, RANGE)
    }
  }

  // A headphone correction (when enabled) summed onto a shape, clamped to the range.
  fun combined(correction: List<Int>, corrected: Boolean, shape: List<Int>): List<Int> =
    TEN.indices.map { i ->
      val list = if (corrected) correction.getOrElse(i) { 0 } else 0
      (list + shape.getOrElse(i) { 0 }).coerceIn(-RANGE, RANGE)
    }

  private val file = File(Home.dir, "equalizer.json")
  /**
   * Initialised from disk on first access to the object, so read() runs once.
   */
  val state = MutableStateFlow(read())

  /**
   * A missing file, bad JSON or a non-integer array entry all fall back to the default State.
   */
  private fun read(): State = runCatching {
    val data = JSONObject(file.readText())
    State(
      data.optBoolean("on"),
      data.optString("preset", "flat"),
      readInts(data, "levels"),
      data.optString("phones"),
      readInts(data, "correction"),
      data.optBoolean("corrected"),
      readInts(data, "shape"),
    )
  }.getOrElse { State() }

  /**
   * Memory and the player are updated before the disk write; a failed write is ignored, so the
   * file can lag the live state.
   */
  fun set(s: State) {
    state.value = s
    Player.equalize(s)
    runCatching {
      Home.write(file, JSONObject()
        .put("on", s.on).put("preset", s.preset)
        .put("levels", JSONArray(s.levels))
        .put("phones", s.phones)
        .put("correction", JSONArray(s.correction))
        .put("corrected", s.corrected)
        .put("shape", JSONArray(s.shape))
        .toString())
    }
  }

  /**
   * Maximum 450 gives −4.5 dB; if no level is above zero, or the list is empty, it gives 0.
   */
  fun preamp(levels: List<Int>): Double = -(levels.maxOrNull() ?: 0).coerceAtLeast(0) / 100.0

  /**
   * Locale.ROOT keeps a dot as the decimal separator; a level of −250 renders as g=-2.50, and
   * missing bands render as 0.
   */
  fun filters(levels: List<Int>): List<String> = listOf(
    "volume@eqpre=%.2fdB".format(Locale.ROOT, preamp(levels)),
  ) + TEN.mapIndexed { i, hz ->
    "equalizer@eq$i=f=$hz:t=q:w=1.41:g=%.2f".format(Locale.ROOT, levels.getOrElse(i) { 0 } / 100.0)
  }

  // AutoEq's index page lists each measurement as "- [name](./path) by source";
  // the page is cached on disk once fetched.
  private const val AUTOEQ = "https://raw.githubusercontent.com/jaakkopasanen/AutoEq/master/results/"

  data class Phones(val name: String, val by: String, val path: String)

  /**
   * Concurrent first calls may each parse the index; the last assignment wins.
   */
  @Volatile private var index: List<Phones>? = null

  fun phones(): List<Phones> {
    index?.let { return it }
    val cache = File(Home.cache, "autoeq-index.md")
    // A cached copy counts only above 10000 characters; otherwise the page is fetched again and
    // the re-cache failure is ignored.
    val text = runCatching { cache.readText() }.getOrNull()?.takeIf { it.length > 10000 } ?: run {
      val fresh = IndieChart.get("https://raw.githubusercontent.com/jaakkopasanen/AutoEq/master/results/INDEX.md")
      runCatching { Home.write(cache, fresh) }
      fresh
    }
    // Lines that don't match the pattern are dropped; group 2 is the path and group 3 the source.
    return text.lineSequence().mapNotNull { line ->
      Regex("""^- \[(.+)]\(\./(.+)\) by (.+)$""").find(line)
        ?.let { Phones(it.groupValues[1], it.groupValues[3], it.groupValues[2]) }
    }.toList().also { index = it }
  }

  // Word-match the typed query against the headphone name, one result per name:
  // measurements from the preferred sources come first in their listed order,
  // then the rest; shorter names first within each group.
  fun find(all: List<Phones>, typed: String): List<Phones> {
    // Every typed word must appear as a substring of the name.
    val words = typed.lowercase().split(' ').filter { it.isNotBlank() }
    if (words.isEmpty()) return emptyList()
    val prefer = listOf("oratory1990", "crinacle", "rtings")
    // Sources rank 0–2 by prefix, with anything else ranked 3; because distinctBy keeps the first
    // entry, each name keeps its best-ranked measurement.
    return all.filter { phones -> words.all { it in phones.name.lowercase() } }
      .sortedWith(compareBy<Phones> { phones ->
        prefer.indexOfFirst { phones.by.lowercase().startsWith(it) }
          .let { if (it < 0) prefer.size else it }
      }.thenBy { it.name.length })
      .distinctBy { it.name }
      .take(20)
  }

  // The correction curve for one headphone in our bands, read off its AutoEq
  // FixedBandEQ profile (-12 dB..+12 dB per band). Null when the fetch fails or
  // fewer than eight bands could be read.
  fun correction(p: Phones): List<Int>? = runCatching {
    // Literal "+" becomes %2B before decoding so it is not read as a space; the re-encoded file
    // name then has its "+" spaces turned into %20, so "A%20B" becomes "A%20B%20FixedBandEQ.txt".
    val text = IndieChart.get(
      "$AUTOEQ${p.path.replace("+", "%2B")}/" +
        URLEncoder.encode("${URLDecoder.decode(p.path.substringAfterLast('/').replace("+", "%2B"), "UTF-8")} FixedBandEQ.txt", "UTF-8")
          .replace("+", "%20"))
    // Keys are centre frequencies in Hz, so "Fc 1000 Hz Gain -3.2 dB" maps 1000 to −320.
    val gains = Regex("""Fc (\d+) Hz Gain (-?[\d.]+) dB""").findAll(text)
      .associate { it.groupValues[1].toInt() to (it.groupValues[2].toFloat() * 100).toInt() }
    // Bands missing from the profile get 0.
    TEN.map { gains.getOrElse(it) { 0 }.coerceIn(-RANGE, RANGE) }.takeIf { gains.size >= 8 }
  }.getOrElse {
    Log.d("eq: correction ${p.name}: $it")
    null
  }

  // Frequency labels: 4k, 1.5k, 16k, 250.
  fun said(hz: Int): String = if (hz >= 10000) "${hz / 1000}k"
    else if (hz >= 1000) "%.1fk".format(Locale.US, hz / 1000f).removeSuffix(".0k")
      .let { if (it.endsWith("k")) it else it + "k" }
    else "$hz"

  /**
   * A missing key gives an empty list.
   */
  private fun readInts(data: JSONObject, key: String): List<Int> =
    data.optJSONArray(key)?.let { array -> (0 until array.length()).map { array.getInt(it) } } ?: emptyList()
}
