package app.ink.music

// Shelf of upcoming festivals; tapping one hands its lineup page to the caller.
@Composable
fun FestivalsShelf(open: (Page) -> Unit) {
    // remember keeps this list across recompositions instead of recomputing it.
    val soon = remember { Festivals.soon(Fests.all) }
    // Returning early also drops the section header, so no empty heading is shown.
    if (soon.isEmpty()) return
    Column {
        Section("FESTIVALS SOON", "who's playing, to know before you go")
        Shelf(soon.size, height = 250.dp, gap = 16.dp) { _ ->
            items(soon.size) { i ->
                val (fest, days) = soon[i]
                // Only the festival key is put into the page.
                ShelfCard(lineupArt(fest), fest.year, days, null, { open(Page.FestivalLineup(fest.key)) })
            }
        }
    }
}
