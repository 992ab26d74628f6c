/*
 * Holds a nullable close callback set later; @Volatile publishes writes across threads.
 */
package app.ink.music

/** Поздно привязываемый колбэк: закрыть открытую книгу (читалку). */
object Reading {
    @Volatile var close: (() -> Unit)? = null
}
