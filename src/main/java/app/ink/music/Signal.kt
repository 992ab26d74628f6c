/*
 * Backs Signal with a JVM monitor; wait and notifyAll need the lock that run holds.
 */
package app.ink.music

/** A lock with wait and notify; [await] and [wake] are meant to be called inside [run]. */
class Signal {
    private val lock = Object()
    fun <T> run(f: () -> T): T = synchronized(lock) { f() }
    /**
     * At least 1 ms, since wait(0) would block until woken.
     */
    fun await(ms: Long) { lock.wait(ms.coerceAtLeast(1)) }
    fun wake() { lock.notifyAll() }
}
