/*
 * Lists the visualizer looks with their display word and alpha; PLAIN is the only one with zero
 * alpha.
 */
package app.ink.music

/**
 * The visualizer's looks, each with the word it goes by and its [alpha].
 */
enum class Look(val word: String, val alpha: Float) {
    BLUR("blur", .30f), PIXELS("pixels", .40f), DITHER("dither", .40f), XRAY("x-ray", .40f),
    AS_IS("clear", .50f), DOTS("dots", .50f), SOFTDOTS("soft dots", .50f), PLAIN("plain", 0f),
}
