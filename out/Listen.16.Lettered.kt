package app.ink.music

// Lettered art: the album's title as type instead of a cover, coloured deterministically
// from the title.
@Composable fun Lettered(name: String) {
    // When Hand.dots is set, DotListCover is drawn with an empty list instead, and nothing below
    // runs.
    if (Hand.dots) { DotListCover(emptyList(), name); return }
    BoxWithConstraints(Modifier.fillMaxSize().background(Ink.black).border(1.dp, Ink.line)) {
        // Takes the first letter of each whitespace-separated word, uppercases it and keeps at
        // most two, so "the 2 dark side" gives "TD" because "2" has no letter.
        val initial = name.trim().split(Regex("\\s+")).mapNotNull { w -> w.firstOrNull { it.isLetter() }?.uppercaseChar() }.take(2).joinToString("")
        // A blank title, or one with no letters, shows "?".
        val letter = initial.ifEmpty { "?" }
        // size by letter count: one letter owns the cell, two share it.
        val size = if (letter.length == 1) (maxWidth * 0.9f).coerceAtMost(maxHeight * 0.9f) else (maxWidth * 0.9f).coerceAtMost(maxHeight * 0.52f)
        val palette = listOf(Ink.text, Ink.accent, Ink.dim)
        // The fold multiplies by 31 and can overflow into negatives, so mod rather than % keeps
        // the index in 0..2; the same title always gets the same colour.
        val color = palette[name.fold(0) { a, ch -> a * 31 + ch.code }.mod(palette.size)] // the title picks the ink
        // Converting the Dp size through the density makes the glyph scale with the cell.
        Text(letter, color = color, fontFamily = Playfair, fontWeight = FontWeight.Black, fontSize = with(LocalDensity.current) { size.toSp() }, modifier = Modifier.align(Alignment.Center))
        cell()
    }
}
