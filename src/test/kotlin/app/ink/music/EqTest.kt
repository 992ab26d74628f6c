package app.ink.music

import app.ink.music.PlayKit.at
import app.ink.music.PlayKit.playing
import app.ink.music.PlayKit.songs
import app.ink.music.PlayKit.until
import app.ink.music.PlayKit.wav
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class EqTest {
    @AfterEach fun quiet() { Eq.set(Eq.State()); PlayKit.done() }

    private fun af(m: Mpv) = m.get("af").orEmpty()

    @Test fun `the equalizer shapes what mpv plays`() {
        val (a, b) = songs(wav("ea.wav", 10.0), wav("eb.wav", 10.0))
        playing(listOf(a, b))
        // a shape picked: every deck filters through it, the boost taken off the gain before it
        Eq.set(Eq.State(true, "bass", Eq.levels("bass"), shape = Eq.levels("bass")))
        Player.decks.forEach { m ->
            until("the bass shape on the deck") { "equalizer@eq0=f=31:t=q:w=1.41:g=6.00" in af(m) }
            assertTrue("volume@eqpre=-6.00dB" in af(m))
        }
        val t = at()
        until("mpv to play on through it") { at() > t + 0.5 }
        // a band dragged: the deck takes the new level, by the song after at the latest
        Eq.set(Eq.state.value.copy(preset = "yours", levels = Eq.levels("bass").toMutableList().also { it[9] = -300 }))
        Player.next()
        until("the dragged band") { "equalizer@eq9=f=16000:t=q:w=1.41:g=-3.00" in af(PlayKit.deck()) }
        // the song after has loaded (and taken the chain) before the next change
        until("the song after") { PlayKit.deck().get("path") == b.path && at() >= 0 }
        val u = at()
        until("mpv to play on through it") { at() > u + 0.5 }
        // kept for the next launch
        assertTrue(File(Home.dir, "equalizer.json").readText().contains("\"preset\":\"yours\""))
        // off: no filters left
        Eq.set(Eq.state.value.copy(on = false))
        Player.decks.forEach { m -> until("no filters") { "equalizer" !in af(m) } }
    }
}
