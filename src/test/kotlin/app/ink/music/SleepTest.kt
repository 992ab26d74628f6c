package app.ink.music

import app.ink.music.PlayKit.at
import app.ink.music.PlayKit.deck
import app.ink.music.PlayKit.playing
import app.ink.music.PlayKit.songs
import app.ink.music.PlayKit.until
import app.ink.music.PlayKit.wav
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class SleepTest {
    @AfterEach fun quiet() { Sleep.set(null); PlayKit.done() }

    @Test fun `at the song's end the music stops there`() {
        val (a, b) = songs(wav("sa.wav", 3.0), wav("sb.wav", 8.0))
        playing(listOf(a, b))
        Sleep.set(0)
        until("paused", 10_000) { Player.now.value?.playing == false }
        assertEquals("yes", deck().get("pause"))
        assertEquals(0L, Sleep.at.value)
        // it stopped at the end of the first song, not on into the next
        assertTrue(Player.now.value?.song == a || at() < 1.0, "stopped at ${Player.now.value?.song?.title} ${at()}")
    }

    @Test fun `in some minutes the music stops then`() {
        playing(songs(wav("sm.wav", 20.0)))
        Sleep.set(15)
        assertTrue(Sleep.at.value - System.currentTimeMillis() in 14 * 60_000L..15 * 60_000L)
        assertEquals("sleep · 15 min", Sleep.said())
        // the fifteen minutes gone by
        Sleep.at.value = System.currentTimeMillis() + 500
        until("paused", 6000) { Player.now.value?.playing == false }
        assertEquals("yes", deck().get("pause"))
        assertEquals(0L, Sleep.at.value)
    }

    @Test fun `the choices, and what ends each`() {
        // what the menu sets and shows: null off, 0 the song's end, else minutes
        Sleep.set(0); assertEquals(-1L, Sleep.at.value); assertEquals("sleep · song's end", Sleep.said())
        Sleep.set(null); assertEquals(0L, Sleep.at.value); assertEquals("sleep", Sleep.said())
        // a tap steps off, through the minutes, to the song's end and back to off
        val seen = (1..6).map { Sleep.next(); Sleep.said() }
        assertEquals(listOf("sleep · 15 min", "sleep · 30 min", "sleep · 45 min", "sleep · 60 min", "sleep · song's end", "sleep"), seen)
        // minutes outlast a song change; the song's end doesn't
        val (a, b, c) = songs(wav("sc.wav", 20.0), wav("sd.wav", 20.0), wav("se.wav", 20.0))
        playing(listOf(a, b, c))
        Sleep.set(30)
        Player.next()
        until("the next song") { Player.now.value?.song == b && at() >= 0 }
        Thread.sleep(1500)
        assertEquals(true, Player.now.value?.playing)
        Sleep.set(0)
        Player.next()
        until("paused on another song coming on", 6000) { Player.now.value?.playing == false }
        assertEquals(0L, Sleep.at.value)
    }
}
