package app.ink.music

/**
 * Looks up the cover for a shown pick and sets it on today's value, if that
 * still shows the same pick.
 */
fun cover(d: Picks.Shown) {
    // When no cover is found, today's value is left untouched.
    val art = Curation.cover(d.pick.title, d.pick.artist, d.pick.record) ?: return
    // Only the pick is compared, so today's value still matches if its art differs.
    if (Picks.today.value?.pick == d.pick)
        Picks.today.value = d.copy(art = art)
}
