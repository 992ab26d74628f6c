/*
 * Publishes the current wall-clock time into produced state every 20 seconds while sleep stays
 * positive.
 */
package app.ink.music

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import kotlinx.coroutines.delay
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

internal suspend fun ProduceStateScope<Long>.tick(sleep: State<Long>) {
    // Sleep is checked only between waits, so a drop to zero ends the loop within 20 seconds.
    while (sleep.value > 0) { value = System.currentTimeMillis(); delay(20_000) }
}

/*
 * Builds each sound once, at object initialization, as 16-bit signed little-endian mono PCM and
 * streams it through a single audio line that the worker opens on first use and keeps open. The
 * busy flag ties callers to the worker: a caller claims it before submitting, and the worker's
 * finally releases it.
 */
/** A few-millisecond click and a 440 Hz tone, both synthesized as raw PCM.
 *
 * Playback runs on a single daemon worker thread, one sound at a time; a sound
 * requested while another is playing is dropped. If the audio line cannot be
 * opened, sound is disabled for good. */
object Tick {
  /**
   * Sample rate in Hz, from which buffer lengths and the line format derive.
   */
  private const val RATE = 44_100
  private val run = Executors.newSingleThreadExecutor {
    r -> Thread(r, "ink-tick").apply { isDaemon = true }
  }
  @Volatile private var line: SourceDataLine? = null
  @Volatile private var failed = false

  // a 6 ms blip and a 220 ms blip
  private val tick = tone(2400.0, 6, 0.05)
  private val beepPcm = tone(440.0, 220, 0.06)

  fun tick() = play(tick)
  fun a() = play(beepPcm)

  /**
   * The flag is cleared only in the worker's finally, so a dropped request never queues any work.
   */
  private val busy = java.util.concurrent.atomic.AtomicBoolean(false)

  // 40 ms of trailing silence written after each sound
  private val hush = ByteArray((RATE * 0.04).toInt() * 2)

  private fun play(pcm: ByteArray) {
    if (failed || !busy.compareAndSet(false, true)) return
    run.execute {
      try {
        // open lazily on the first use, from this worker
        var l = line
        if (l == null) {
          l = try {
            AudioSystem.getSourceDataLine(AudioFormat(RATE.toFloat(), 16, 1, true, false))
              .also { it.open(it.format, RATE / 5) }
          } catch (t: Throwable) {
            failed = true
            // The line stays null, and finally still clears busy.
            return@execute
          }
          line = l
        }
        l.start()
        l.write(pcm, 0, pcm.size)
        l.write(hush, 0, hush.size)
        l.drain()  // return once the queued samples have played, not when they are merely accepted
        // Stopping and flushing leaves the open line idle and empty for the next sound.
        l.stop()
        l.flush()
      } catch (e: Exception) {
        // a playback error does not disable sound
      } finally {
        busy.set(false)
      }
    }
  }

  private fun tone(hz: Double, ms: Int, level: Double): ByteArray {
    // For example, 220 ms gives 9702 samples, and 6 ms gives 264.
    val n = RATE * ms / 1000
    val out = ByteArray(n * 2)
    for (i in 0 until n) {
      val t = i.toDouble() / n
      // fade in over 2 ms, then decay toward the tail, steeper for short tones
      val env = min(1.0, i / (RATE * 0.002)) * (1 - t).pow(if (ms < 20) 3.0 else 1.6)
      val v = (sin(2 * PI * hz * i / RATE) * env * level * Short.MAX_VALUE).toInt()
      // The low byte comes first, as in the line's little-endian format.
      out[i * 2] = (v and 0xFF).toByte(); out[i * 2 + 1] = (v shr 8 and 0xFF).toByte()
    }
    return out
  }
}
