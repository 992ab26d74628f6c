/*
 * Holds the tip page address the app links to for thanks.
 */
package app.ink.music

/** The coffee tip jar, where a player's thanks has somewhere to go. */
object Coffee {
    const val PAGE = "https://ko-fi.com/example"
}
