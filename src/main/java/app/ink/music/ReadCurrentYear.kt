/*
 * Wraps the value History.read() returns as a Year.
 */
package app.ink.music

private fun readCurrentYear(): Year =
    Year.of(History.read())
