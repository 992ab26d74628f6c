package app.ink.music

import androidx.compose.runtime.State

// resolve the heard tracks into youtube songs, skipping those not found.
fun findHeardSongs(heard: State<List<SetTracks.Track>>): List<Song> =
    heard.value.mapNotNull { t -> YouTube.find(t.title, t.artist) }
