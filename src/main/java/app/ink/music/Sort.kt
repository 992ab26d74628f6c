/*
 * Lists the sorts with the word each shows; turns tells whether a sort has a direction the user
 * can reverse.
 */
package app.ink.music

enum class Sort(val word: String, val turns: Boolean = true) {
    AZ("a-z"),
    ARTIST("artist"),
    YEAR("year"),
    ADDED("added"),
    HOUR("this hour"),
    LATELY("lately"),
    MOST("most"),
    FORGOTTEN("forgotten"),
    COLOUR("color"),
    LENGTH("length"),
    SHUFFLE("shuffle", turns = false),   // a mode, not an order: it has no direction to turn
}
