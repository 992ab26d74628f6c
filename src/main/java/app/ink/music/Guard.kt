/*
 * Runs each block inside synchronized on one private lock object, so blocks run one at a time.
 */
package app.ink.music

/** Runs blocks one at a time under a shared lock. */
class Guard {
    private val mutex = Any()
    fun <T> run(f: () -> T): T = synchronized(mutex) { f() }
}
