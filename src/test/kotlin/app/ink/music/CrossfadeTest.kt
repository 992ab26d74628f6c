package app.ink.music

import app.ink.music.PlayKit.at
import app.ink.music.PlayKit.deck
import app.ink.music.PlayKit.playing
import app.ink.music.PlayKit.playlist
import app.ink.music.PlayKit.songs
import app.ink.music.PlayKit.until
import app.ink.music.PlayKit.wav
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNotSame
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class CrossfadeTest {
    @AfterEach fun quiet() {
        Crossfade.set("off"); Crossfade.length(0); Sleep.set(null)
        PlayKit.done()
    }

    /** Where the blend will start in the playing song, once planned. */
    private fun pointNear(ms: Long, what: String) {
        runCatching { until(what, 20_000) { Crossfade.point.value?.second?.let { kotlin.math.abs(it - ms) <= 400 } == true } }
        assertEquals(ms.toDouble(), Crossfade.point.value?.second?.toDouble() ?: -1.0, 400.0, what)
    }

    @Test fun `crossfade blends the next song in on the other deck`() {
        Crossfade.set("crossfade"); Crossfade.length(4)
        val (a, b) = songs(wav("xa.wav", 32.0), wav("xb.wav", 32.0, 660.0))
        playing(listOf(a, b))
        pointNear(28_000, "the blend planned four seconds before the end")
        val first = deck()
        Player.seek(23_000)
        until("the next song readied on the spare deck") { Player.spare()?.get("path") == b.path }
        until("the blend to start", 10_000) { Crossfade.mixing.value != null }
        // both decks sound while the first song still has its last seconds
        assertTrue(Crossfade.fading)
        assertEquals(b, Player.now.value?.song)
        assertTrue((first.get("time-pos")?.toDouble() ?: 99.0) < 31.0)
        until("the blend to end", 10_000) { Crossfade.mixing.value == null }
        val now = assertNotNull(Player.now.value)
        assertEquals(1, now.index); assertEquals(b, now.song); assertTrue(now.playing)
        // the new deck plays the whole queue at the same places, at full volume; the old one waits
        assertNotSame(first, deck())
        assertEquals(listOf(a.path, b.path), playlist())
        assertEquals("1", deck().get("playlist-pos"))
        assertEquals(Player.volume.value.toDouble(), deck().get("volume")!!.toDouble(), 0.01)
        assertTrue(at() in 0.0..8.0)
        assertEquals("yes", first.get("pause"))
        assertEquals("yes", first.get("idle-active"))
    }

    @Test fun `the blend's length follows the setting, the songs and the sleep timer`() {
        val (a, b) = songs(wav("la.wav", 33.0), wav("lb.wav", 33.0, 550.0))
        playing(listOf(a, b))
        Player.toggle()
        until("paused") { Player.now.value?.playing == false }
        Crossfade.set("crossfade")
        // as they fit: a song that ends sharp gets four seconds
        pointNear(29_000, "a four-second fit")
        Crossfade.length(8)
        pointNear(25_000, "eight seconds")
        // never more than a third of the song
        Crossfade.length(12)
        pointNear(22_000, "a third of the song")
        // the sleep timer at the song's end keeps the end
        Sleep.set(0)
        until("no blend") { Crossfade.point.value == null }
        Sleep.set(null)
        pointNear(22_000, "the blend back")
        Crossfade.set("off")
        until("no blend when off") { Crossfade.point.value == null }
        // a song that fades out by itself is blended over its fade
        val (c, d) = songs(wav("lc.wav", 33.0, fade = 10.0), wav("ld.wav", 33.0))
        Crossfade.set("crossfade"); Crossfade.length(0)
        Player.play(listOf(c, d))
        pointNear(28_000, "the fade's length")
        // and one under 30 seconds isn't blended
        val (e, f) = songs(wav("le.wav", 20.0), wav("lf.wav", 33.0))
        Player.play(listOf(e, f))
        until("the short song") { Player.now.value?.song == e }
        Thread.sleep(1000)
        assertEquals(null, Crossfade.point.value)
    }
}
