/*
 * Lists the print styles, each with the word shown for it; GRAIN goes by "blur".
 */
package app.ink.music

/** A print style, with the word it goes by. */
enum class Print(val word: String) {
    DITHER("dither"), TILES("tiles"), GRAIN("blur"), CLEAR("clear"),
    DOTS("dots"), XRAY("x-ray"), SOFTDOTS("soft dots"),
}
