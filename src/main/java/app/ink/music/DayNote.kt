/*
 * Builds one sentence per issue from two candidate lists: personal lines from the listener's play
 * History and world lines from releases, critic picks, festivals, radio plays and the chart. `of`
 * reads a JSON file, returns the sentence already stored for the current issue, or else takes the
 * first fresh line from each list and joins them. The file also maps each line key to the issues
 * it appeared in, and `fresh` checks that map so a line rests for REST issues or, with `most`, is
 * capped to a number of issues. Taste scores pick candidates, with .3 and .5 as the cut-offs.
 */
package app.ink.music

import java.io.File
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/** One short line for the day: a line from the listener's own History and a line from the
 *  week's world, joined. When neither has anything to say there is no line at all. */
object DayNote {

  /** Issues within which a line may not come back, unless it sets its own `most`. */
  private const val REST = 14

  /** Today's line: the one cached for this issue, or a new one composed and cached. */
  fun of(
    records: List<Picks.Shown>,
    chart: List<IndieChart.Entry>,
    friday: Curation.Week?,
    air: List<Curation.Aired>,
    festivals: List<Festivals.Festival>,
    since: Long?,
    t: Taste,
  ): String? {
    val f = File(Home.dir, "day-note.json")
    // A missing or unreadable file gives an empty object, so every line counts as fresh and
    // nothing is cached.
    val o = runCatching { JSONObject(f.readText()) }.getOrElse { JSONObject() }
    val issue = Moment.issue()
    // optInt gives 0 when "issue" is absent, so a cached note is reused only when it was written
    // in this same issue and is non-empty.
    if (o.optInt("issue") == issue) {
      val n = o.optString("note")
      if (n.isNotEmpty()) return n
    }

    // Maps line key to a JSONArray of the issues it was shown in. `fresh` reads it, and the loops
    // below append to it and prune it.
    val used = o.optJSONObject("used") ?: JSONObject()

    // One line from the listener's own History.
    val mine = yours(t).firstOrNull { used.fresh(issue, it) }
    val now = Moment.now()
    // On Sundays the world line is a kind suggestion instead.
    val world = if (now.sunday) Line("kind:$issue", KIND[issue % KIND.size])
    else world(records, chart, friday, air, festivals, since, t, now).firstOrNull { used.fresh(issue, it) }
    // The personal line comes first: "you've played x 6 times this week. do something nice…" plus
    // a final period. With neither line present the result is null.
    val text = listOfNotNull(mine, world).joinToString(". ") { it.text }
      .takeIf { it.isNotEmpty() } ?: return null
    val result = "$text."

    // Without records nothing is marked used and nothing is cached.
    if (records.isEmpty()) return result
    // Mark the chosen lines used in this issue, and forget entries older than 60 issues.
    for (l in listOfNotNull(mine, world)) used.put(l.key, (used.optJSONArray(l.key) ?: JSONArray()).put(issue))
    // Keys are copied to a list first so that removing entries does not disturb the iteration.
    for (k in used.keys().asSequence().toList()) {
      val a = used.getJSONArray(k)
      // A key is dropped only when every issue in it is more than 60 behind. At issue 100, [30,
      // 39] is dropped but [30, 45] is kept.
      if ((0 until a.length()).all { issue - a.getInt(it) > 60 }) used.remove(k)
    }
    // A failed write is ignored, and the sentence is still returned.
    runCatching { f.writeText(JSONObject().put("issue", issue).put("note", result).put("used", used).toString()) }
    return result
  }

  /** The Sunday lines, picked by issue. */
  private val KIND = listOf(
    "do something nice for someone today. ask them what they've been listening to",
    "do something nice for someone today. burn someone a mix like it's the computer room again",
    "do something nice for someone today. call your grandma, ask her what her favorite record is",
    "do something nice for someone today. go see a small band play",
    "do something nice for someone today. hand them the aux",
    "do something nice for someone today. hold a door, or a playlist",
    "do something nice for someone today. hold the door a second longer",
    "do something nice for someone today. lend someone a record. get it back",
    "do something nice for someone today. lend someone your good headphones for one whole song",
    "do something nice for someone today. let them pick the next song",
    "do something nice for someone today. make them a mix; we do the fades",
    "do something nice for someone today. play their favorite song in the next room",
    "do something nice for someone today. play them the song you can't stop playing",
    "do something nice for someone today. tell a musician their song got you through something",
    "do something nice for someone today. tell them about a band they've never heard of",
    "do something nice for someone today. text a friend a song",
    "do something nice for someone today. text a friend you've lost touch with",
  )

  /** Candidate lines about the world this week, in order of preference. */
  private fun world(
    records: List<Picks.Shown>,
    chart: List<IndieChart.Entry>,
    friday: Curation.Week?,
    air: List<Curation.Aired>,
    festivals: List<Festivals.Festival>,
    since: Long?,
    t: Taste,
    now: Moment.Now,
  ): List<Line> {
    // The order of additions is the order of preference, because `of` takes the first fresh line.
    val out = ArrayList<Line>()

    // On Fridays: the week's release the listener likes most, and how many more of theirs came out.
    if (now.friday && friday != null) {
      // Keeps releases scoring at least .3, highest first. The top one is named and the rest are
      // counted: three liked releases give "new from x today, and 2 more of yours".
      val yours = friday.releases.orEmpty()
        .filter { t.of(it.artist) >= .3 }
        .sortedByDescending { t.of(it.artist) }
      val r = yours.firstOrNull()
      if (r != null) {
        val more = yours.size - 1
        out += Line("out:${r.artist.lowercase()}/${r.title.lowercase()}",
          "new from ${r.artist.lowercase()} today" + if (more > 0) ", and $more more of yours" else "")
      }
    }

    // Critic picks added after `since`.
    if (since != null) {
      // Needs at least three picks newer than `since`. The key carries the current issue, so each
      // issue gets its own entry in `used`.
      val n = records.count { it.pick.at > since }
      if (n >= 3) out += Line("since:${Moment.issue()}", "$n new picks from the critics ${Moment.since(since)}")
    }

    // A festival starting within 30 days with at least two of the listener's artists on it.
    val today = LocalDate.now()
    // Keeps festivals starting today or later and at most 30 days away, measured in epoch days.
    festivals.filter {
      it.start >= today.toKotlin() &&
        it.start.toJava().toEpochDay() - today.toEpochDay() <= 30
    }
      .mapNotNull { f -> val n = f.artists.count { t.of(it) >= .3 }; if (n >= 2) f to n else null }
      .maxByOrNull { it.second }?.let { (f, n) ->
        val days = f.start.toJava().toEpochDay() - today.toEpochDay()
        // A festival starting today has 0 days and is shown as "less than a day".
        out += Line("fest:${f.name.lowercase()}", "${f.name.lowercase()} in ${if (days == 0L) "less than a day" else "$days days"}, $n of its lineup are yours")
      }

    // A radio play of the artist the listener likes most.
    air.filter { t.of(it.artist) >= .5 }.maxByOrNull { t.of(it.artist) }?.let {
      // Any part other than MORNING or DAY reads as "tonight".
      val whenIt = when (now.part) {
        Moment.Part.MORNING -> "this morning"; Moment.Part.DAY -> "this afternoon"; else -> "tonight"
      }
      out += Line("air:${it.artist.lowercase()}", "${it.name.lowercase()} played ${it.artist.lowercase()} $whenIt")
    }

    // A record at least two critics agree on; the most critics first, then the listener's taste.
    records.filter { it.by.size >= 2 }.maxByOrNull { it.by.size * 10 + t.of(it.pick.artist) }?.let {
      // The score puts critic count first: 3 critics with taste 0.2 scores 30.2 and beats 2
      // critics with taste 0.9 at 20.9. With `most` 2 the line may appear in two issues.
      out += Line("agree:${Curation.key(it.pick)}",
        "${it.by.size} critics agree on ${it.pick.artist.lowercase()}'s ${it.pick.title.lowercase()}", 2)
    }

    // The top of the indie chart.
    chart.firstOrNull()?.let {
      // Only the top chart entry is used, and it may also appear in up to two issues.
      out += Line("chart:${IndieChart.key(it)}", "kexp, kcrw and wxpn can't stop playing ${it.title.lowercase()}", 2)
    }

    // A critic pick by an artist the listener likes.
    records.firstOrNull { t.of(it.pick.artist) >= .5 && it.by.isNotEmpty() }?.let {
      // Takes the first matching record in list order, not the best-liked one, and names its first
      // critic.
      out += Line("liked:${Curation.key(it.pick)}",
        "new from ${it.pick.artist.lowercase()}, and ${it.by.first()} likes it")
    }

    return out
  }

  /**
   * Converts between java.time and kotlinx.datetime dates by year, month and day.
   */
  private fun LocalDate.toKotlin() =
    kotlinx.datetime.LocalDate(year, monthValue, dayOfMonth)

  private fun kotlinx.datetime.LocalDate.toJava() =
    LocalDate.of(year, monthNumber, dayOfMonth)

  /** A candidate line. With `most` > 0 it may appear in up to that many issues, once each,
   *  instead of resting for REST issues after every use. */
  private class Line(val key: String, val text: String, val most: Int = 0)
  /**
   * A key with no entry is fresh. With `most` 2 and uses [10], issue 12 is fresh, but [10, 12] is
   * not. Without `most`, a line used at 5 is stale at 18 (13 < 14) and fresh again at 19.
   */
  private fun JSONObject.fresh(issue: Int, l: Line): Boolean {
    val a = optJSONArray(l.key) ?: return true
    val ds = (0 until a.length()).map { a.getInt(it) }
    return if (l.most > 0) ds.size < l.most && ds.none { it == issue } else ds.none { issue - it < REST }
  }

  /** Candidate lines from the listener's own History, in order of preference. */
  private fun yours(t: Taste): List<Line> {
    // With no plays there is no personal line.
    val heard = History.read()
    if (heard.isEmpty()) return emptyList()
    val z = ZoneId.systemDefault()
    val today = LocalDate.now(z)
    // Candidates are added in this order: anniversary, Monday summary, then the week's top artist
    // over today and the six days before, which needs at least five plays.
    val out = ArrayList<Line>()

    // Anniversaries: the first of a year, a month or a week ago today with at least three plays.
    val pointers = listOf(
      today.minusYears(1) to "a year ago today",
      today.minusMonths(1) to "a month ago today",
      today.minusWeeks(1) to "a week ago today",
    )
    // `let` returns Unit, which is non-null, so the search stops at the first match. A year ago is
    // tried before a month ago, and a month before a week.
    pointers.firstNotNullOfOrNull { (day, s) ->
      heard.filter { d(z, it) == day }.takeIf { it.size >= 3 }?.who()?.let { w ->
        out += Line("ago:$day", "$s you were playing ${w.lowercase()}")
      }
    }

    // On Mondays: how much was played last week, and by whom most.
    if (today.dayOfWeek == DayOfWeek.MONDAY) {
      // Covers the seven days before today, not today itself, and needs at least ten plays.
      val lw = heard.filter { val x = d(z, it); x >= today.minusDays(7) && x <= today.minusDays(1) }
      val who = lw.who()
      // The key holds the date, so each Monday has its own entry.
      if (who != null && lw.size >= 10) out += Line("lastweek:$today", "last week: ${lw.size} songs, the most of them ${who.lowercase()}")
    }

    // The most-played artist of the last seven days, if played at least five times.
    heard.filter { d(z, it) > today.minusDays(7) }
      .groupingBy { it.artist.substringBefore(", ") }.eachCount()
      .maxByOrNull { it.value }?.let { (a, n) ->
        if (n >= 5) out += Line("week:${a.lowercase()}", "you've played ${a.lowercase()} $n times this week")
      }

    return out
  }

  /**
   * Turns a play's epoch-millisecond time into a calendar date in the given zone.
   */
  private fun d(z: ZoneId, h: History.Heard) = Instant.ofEpochMilli(h.at).atZone(z).toLocalDate()

  /** The most-played artist, counted by the first credited name. */
  private fun List<History.Heard>.who(): String? =
    groupingBy { it.artist.substringBefore(", ") }.eachCount().maxByOrNull { it.value }?.key
}
