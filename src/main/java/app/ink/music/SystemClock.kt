/*
 * Timing comes from the monotonic nanoTime, not wall-clock time.
 */
package app.ink.music

/** Millisecond clock and sleep built on System.nanoTime and Thread.sleep. */
object SystemClock {
    /**
     * Whole milliseconds, e.g. 2,500,000 ns gives 2.
     */
    fun elapsedRealtime(): Long = System.nanoTime() / 1_000_000
    fun sleep(ms: Long) = Thread.sleep(ms)
}
