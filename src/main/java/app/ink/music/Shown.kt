/*
 * One station card of the radio tab: the station's song and the line shown under it (where it is,
 * how it came to be there).
 */
package app.ink.music

data class Shown(val song: Song, val said: String)
