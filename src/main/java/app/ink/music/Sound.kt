package app.ink.music

/** Sound quality figures, with the top one named. */
internal class Sound(val hiRes: Float, val lossless: Float, val lossy: Float, val top: String)
