package app.ink.music

import app.ink.music.PlayKit.at
import app.ink.music.PlayKit.deck
import app.ink.music.PlayKit.playing
import app.ink.music.PlayKit.playlist
import app.ink.music.PlayKit.songs
import app.ink.music.PlayKit.until
import app.ink.music.PlayKit.wav
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class QueueTest {
    @AfterEach fun quiet() { PlayKit.done() }

    private fun inStep() {
        runCatching { until("mpv's playlist to match the queue", 3000) { playlist() == Player.queue.value.map { it.path } } }
        assertEquals(Player.queue.value.map { it.path.substringAfterLast('/') }, playlist().map { it.substringAfterLast('/') })
    }

    @Test fun `add, remove, jump and reorder keep mpv's playlist in step`() {
        val (a, b, c, d, e) = songs(wav("qa.wav", 10.0), wav("qb.wav", 10.0), wav("qc.wav", 10.0), wav("qd.wav", 10.0), wav("qe.wav", 10.0))
        playing(listOf(a, b, c))
        Player.add(d)
        Player.playNext(e)
        assertEquals(listOf(a, e, b, c, d), Player.queue.value)
        inStep()
        Player.move(1, 3)
        assertEquals(listOf(a, b, c, e, d), Player.queue.value)
        inStep()
        Player.remove(2)
        assertEquals(listOf(a, b, e, d), Player.queue.value)
        inStep()
        Player.jump(2)
        until("the jumped-to song") { Player.now.value?.let { it.song == e && it.index == 2 && it.playing } == true && deck().get("path") == e.path }
    }

    @Test fun `the queue is kept and comes back paused at the kept song`() {
        val (a, b, c) = songs(wav("ka.wav", 10.0), wav("kb.wav", 10.0), wav("kc.wav", 10.0))
        playing(listOf(a, b, c))
        // what start does once the library is read: here music already plays, so nothing is replaced
        Player.restore()
        Player.seek(2000)
        // the place kept is the player's own: a report from before the seek can still take it back
        // a moment, so it is waited on until a report from after the seek has come
        until("two seconds in") { Player.position.value > 2000 }
        Player.move(0, 1)
        until("the queue kept") { runCatching { org.json.JSONObject(Player.kept.readText()) }.getOrNull()?.let {
            it.getJSONArray("ids").toList() == listOf(b.id, a.id, c.id) && it.getString("id") == a.id } == true }
        val kept = Player.kept.readText()
        Player.stop()
        until("the empty queue kept") { Player.kept.readText().contains("\"ids\":[]") }
        // the next launch reads it back
        Player.kept.writeText(kept)
        Player.restore()
        until("the kept queue back") { Player.queue.value == listOf(b, a, c) && Player.now.value?.index == 1 && at() >= 0 }
        assertEquals(false, Player.now.value?.playing)
        assertEquals(a.path, deck().get("path"))
        until("the kept place") { at() >= 1.9 }
        inStep()
        // a kept song no longer in the queue: its first song, from its start
        Player.stop()
        until("the empty queue kept") { Player.kept.readText().contains("\"ids\":[]") }
        Player.kept.writeText(org.json.JSONObject(kept).put("id", "gone").toString())
        Player.restore()
        until("the queue back at its first song") { Player.now.value?.index == 0 && deck().get("path") == b.path && at() >= 0 }
        Thread.sleep(500)
        assertTrue(at() < 1.0, "at ${at()}")
    }

    @Test fun `removing or moving around the playing song`() {
        val (a, b, c, d) = songs(wav("ra.wav", 10.0), wav("rb.wav", 10.0), wav("rc.wav", 10.0), wav("rd.wav", 10.0))
        playing(listOf(a, b, c, d), 2)
        // a song from before the playing one moved past it: the playing song keeps playing at its new place
        Player.move(0, 3)
        assertEquals(listOf(b, c, d, a), Player.queue.value)
        until("the index to follow") { Player.now.value?.let { it.song == c && it.index == 1 } == true }
        inStep()
        // a place before the playing song is taken as just after it
        val e = songs(wav("re.wav", 10.0)).single()
        Player.insert(e, 0)
        assertEquals(listOf(b, c, e, d, a), Player.queue.value)
        inStep()
        // a jump past the end changes nothing
        Player.jump(9)
        assertEquals(c, Player.now.value?.song)
        // the playing song taken out: the next one plays in its place
        Player.remove(1)
        assertEquals(listOf(b, e, d, a), Player.queue.value)
        until("the next song to play") { Player.now.value?.let { it.song == e && it.index == 1 && it.playing } == true && deck().get("path") == e.path }
        inStep()
    }
}
