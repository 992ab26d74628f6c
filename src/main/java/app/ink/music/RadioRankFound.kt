/*
 * Pairs a song with a float score that callers may change.
 */
package app.ink.music

class RadioRankFound(val song: Song, var score: Float)
