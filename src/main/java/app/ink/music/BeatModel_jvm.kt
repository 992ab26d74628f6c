/*
 * Delegates JVM beat detection and model readiness to BeatNet.
 */
package app.ink.music

fun modelBeat(mono: FloatArray, rate: Int, startMs: Long): Beat.Found? = BeatNet.find(mono, rate, startMs)
fun modelReady(): Boolean = BeatNet.ready
