package app.ink.music

import androidx.compose.runtime.State

/** Builds the day's note from the shown records, the chart, the Friday week, the airings, the
 *  fests and the current since and taste values. */
class IssueNoteLoader(
    private val records: List<Picks.Shown>, private val chart: List<IndieChart.Entry>,
    private val friday: Curation.Week, private val air: List<Curation.Aired>,
    private val since: State<Long>, private val taste: State<Taste>,
) {
    /** The note, or null when building it fails. */
    fun load(): String? = runCatching { DayNote.of(records, chart, friday, air, Fests.all, since.value, taste.value) }.getOrNull()
}
