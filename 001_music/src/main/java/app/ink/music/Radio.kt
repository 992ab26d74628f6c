/*
 * Extends Player to start or restart radio from one song.
 */
package app.ink.music

// starts radio from a song in the given mode. if that song is already playing,
// drops everything queued after the current one and refills it as radio
fun Player.radioFrom(s: Song, mode: Radio.Mode = radioMode.value) {
    radioMode(mode)
    if (now.value?.song?.id != s.id) {
        startRadio(s)
        return
    }
    // Removing from the end keeps the lower indexes valid.
    for (i in queue.value.size - 1 downTo index() + 1) remove(i)
    radio(true)
}
