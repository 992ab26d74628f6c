package app.ink.music

import androidx.compose.runtime.State

/** A smart list picked for what's true right now. */
fun pickSmartSongs(
    pool: List<Song>,
    l: SmartLists.SmartList,
    heard: State<Listening>,
    loved: State<Set<String>>,
    kept: State<Set<String>>,
) = SmartLists.pick(pool, l, Smart.facts(heard.value, loved.value, kept.value.toSet()), System.currentTimeMillis())
