/*
 * Test support for the playback tests: short WAV files written with javax.sound.sampled, one
 * started Player (mpv's null output, through the player's own ink.ao property, as this machine has
 * no sound device), and bounded waits on what mpv reports.
 */
package app.ink.music

import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Files
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.math.PI
import kotlin.math.sin
import kotlin.test.assertNotNull
import kotlin.test.fail

object PlayKit {
    private val dir: File = Files.createTempDirectory("ink-play").toFile().also { d ->
        Runtime.getRuntime().addShutdownHook(Thread { d.deleteRecursively() })
    }

    /** A mono 8 kHz tone of [secs] seconds; the last [fade] seconds fall to silence. */
    fun wav(name: String, secs: Double, hz: Double = 440.0, fade: Double = 0.0): File {
        val rate = 8000
        val n = (secs * rate).toInt()
        val b = ByteArray(n * 2)
        for (i in 0 until n) {
            val left = (n - i).toDouble() / rate
            val g = if (fade > 0 && left < fade) left / fade else 1.0
            val v = (sin(2 * PI * hz * i / rate) * 12000 * g).toInt()
            b[2 * i] = v.toByte(); b[2 * i + 1] = (v shr 8).toByte()
        }
        val f = File(dir, name)
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(b), AudioFormat(rate.toFloat(), 16, 1, true, false), n.toLong()),
            AudioFileFormat.Type.WAVE, f)
        return f
    }

    /** Songs as the library reads them from files. */
    fun songs(vararg f: File): List<Song> = Library.read(f.toList())

    private var radioWas: Boolean? = null

    /**
     * Starts the player once for all tests, as the program does at launch, and plays queues as
     * given: radio, shuffle and repeat off until [done].
     */
    fun started() {
        System.setProperty("ink.ao", "null")
        synchronized(Player) { if (Player.active() == null) Player.start() }
        assertNotNull(Player.active(), "player didn't start: ${Player.trouble.value}")
        if (radioWas == null) radioWas = Player.radio.value
        if (Player.radio.value) Player.radio(false)
        if (Player.shuffle.value) Player.shuffle()
        while (Player.repeat.value != 0) Player.repeat()
    }

    /** Stops the music and gives the radio back as it was. */
    fun done() {
        Player.stop()
        radioWas?.let { if (it != Player.radio.value) Player.radio(it) }
        radioWas = null
    }

    /** Plays [songs] from [start] and waits until mpv has loaded and plays that song. */
    fun playing(songs: List<Song>, start: Int = 0) {
        started()
        Player.play(songs, start)
        until("${songs[start].title} to play") {
            Player.now.value?.let { it.song.id == songs[start].id && it.playing } == true && deck().get("path") == songs[start].path && at() >= 0
        }
    }

    fun deck(): Mpv = Player.active()!!

    /** mpv's own position in the playing song, in seconds. */
    fun at(): Double = deck().get("time-pos")?.toDoubleOrNull() ?: -1.0

    /** The playing deck's playlist as file paths. */
    fun playlist(m: Mpv = deck()): List<String> =
        (0 until (m.get("playlist-count")?.toIntOrNull() ?: 0)).map { m.get("playlist/$it/filename").orEmpty() }

    fun until(what: String, ms: Long = 10_000, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!ok()) {
            if (System.currentTimeMillis() > end) fail("waited ${ms} ms for $what")
            Thread.sleep(20)
        }
    }
}
