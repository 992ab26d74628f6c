/*
 * Builds a shuffled, capped play list, reads tempos for it one result at a time, and banks usable
 * reads until three exist. It then opens the arc and starts playback, and slots each later read
 * into the playing arc. Progress goes to _state after every read, and tempos are saved every
 * twenty reads and once more at the end.
 */
package app.ink.music

import app.ink.music.TempoMixes.Shape
import app.ink.music.TempoMixes.State
import javax.swing.SwingUtilities

/**
 * Run a tempo-mix job over a list of songs. Tempos are read one song at a
 * time; the mix opens once three readable songs are banked, and each later
 * read is placed into the queued arc on the EDT.
 */
internal suspend fun TempoMixes.tempoMixList(songs: List<Song>, title: String, shp: Shape) {
    // Shuffled each run; at most 120 songs without a kept tempo, 400 in all.
    var fresh = 0
    // Songs with a kept tempo always pass, and only the first 120 without one do; the 400 cap
    // applies after that filter.
    val all = songs.distinctBy { it.id }.shuffled()
        .filter { Tempos.kept(it.id) != null || fresh++ < 120 }.take(400)
    _state.value = State(title, 0, 0, all.size, 0, false, false)

    // queued is the arc already given to the player, waiting holds usable reads not yet placed,
    // and unread gathers songs with no usable tempo for the end of the list.
    val queued = ArrayList<Pair<Song, Tempos.Read>>()
    val unread = ArrayList<Song>()
    val waiting = ArrayList<Pair<Song, Tempos.Read>>()
    var read = 0

    readEach(all, 6) { s -> s to Tempos.of(s) }.collect { p ->
        read++
        if (p == null) return@collect
        val (s, r) = p
        if (r != null && r.usable) waiting += s to r
        else unread += s

        // This fires only once: after it runs, queued stays non-empty, so later reads take the
        // else branch.
        if (queued.isEmpty() && waiting.size >= 3) {
            queued += opening(waiting, shp); waiting.clear()
            SwingUtilities.invokeAndWait {
                if (Player.shuffle.value) Player.shuffle()
                playMix(queued.map { it.first })
            }
        } else if (queued.isNotEmpty() && waiting.isNotEmpty()) {
            // invokeAndWait blocks until every placement is done, so clearing waiting afterwards
            // cannot drop one.
            SwingUtilities.invokeAndWait { waiting.forEach { place(it, queued, shp) } }
            waiting.clear()
        }
        _state.value = State(title, 0, read, all.size,
            queued.size + waiting.size, queued.isNotEmpty(), false,
            (queued + waiting).map { it.first })
        // Save read tempos every 20 songs.
        if (read % 20 == 0) Tempos.save()
    }
    Tempos.save()

    SwingUtilities.invokeAndWait {
        // Fewer than three usable reads ever arrived, so waiting holds zero to two songs here.
        if (queued.isEmpty()) {
            // Never opened: play whatever was read, unread songs after.
            val arc = opening(waiting, shp).map { it.first } + unread
            if (arc.isNotEmpty()) {
                if (Player.shuffle.value) Player.shuffle()
                playMix(arc)
            }
        } else {
            waiting.forEach { place(it, queued, shp) }
            if (shp == Shape.WAVES) {
                // Rebuild the waves from behind the song now playing.
                val playing = Player.queue.value.getOrNull(Player.index().coerceAtLeast(0))?.id
                // If the playing song is not in queued, head is -1, so run becomes all of queued
                // and the anchor passed to waves is null.
                val head = queued.indexOfFirst { it.first.id == playing }
                val run = queued.drop(head + 1)
                if (run.size > 2) Player.upNext(waves(run, queued.getOrNull(head)).map { it.first } + unread)
                else unread.forEach { Player.add(it) }
            } else unread.forEach { Player.add(it) }
        }
    }
    val found = queued.size + waiting.size
    _state.value = State(title, 0, all.size, all.size, found,
        found + unread.size > 0, true,
        (queued + waiting).map { it.first })
}
