/*
 * Supplies the on-this-day mix, and exceptions reach the caller uncaught.
 */
package app.ink.music

suspend fun loadOnThisDay() = Discover.onThisDay()
