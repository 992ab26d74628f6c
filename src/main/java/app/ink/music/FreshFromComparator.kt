package app.ink.music

/** Orders by the first component, highest first. */
fun <T> freshFrom() = kotlin.comparisons.compareBy<Triple<Int, String, T>> { it.first }.reversed()
