/*
 * Picks a label for the busiest part of the day from hourly listening totals, and writes a clock
 * hour in words.
 */
package app.ink.music

/** Finds the listening period with the most hours. */
private fun listener(hours: List<Long>): String {
    // Each hour from 0 to 23 falls in exactly one period, and the night period wraps past
    // midnight.
    val periods = listOf(
        "MORNINGS, MOSTLY" to listOf(5, 6, 7, 8, 9, 10, 11),
        "AFTERNOONS, MOSTLY" to listOf(12, 13, 14, 15, 16),
        "EVENINGS, MOSTLY" to listOf(17, 18, 19, 20, 21),
        "A NIGHT LISTENER" to listOf(22, 23, 0, 1, 2, 3, 4),
    )
    // On a tie, maxBy keeps the earlier-listed period.
    return periods.maxBy { (_, form) -> listenerSum(hours, *form.toIntArray()) }.first
}

/**
 * Hours 13 to 23 drop by twelve, so 13 gives "1 pm".
 */
private fun hourSaid(h: Int) =
    when (h) {
        0 -> "midnight"
        12 -> "noon"
        in 1..11 -> "$h am"
        else -> "${h - 12} pm"
    }
