package app.ink.music

/** Crossfades between the entries listed for [name]. */
@Composable
private fun WhoIs(name: String, open: (Page) -> Unit, modifier: Modifier = Modifier) {
    // Each new name fades the old column out while the new one fades in over 260ms.
    Crossfade(name, modifier, tween(260, easing = Motion.expo), label = "who") { n ->
        val roomside =
            n == "MAINLINER" || n == "TRAPMUSIC" || n == "YOUR FREQUENCY" || n == "YOU'VE SAVED"
        Column(
            Modifier.pointerHoverIcon(
                if (roomside) PointerIcon.Hand else PointerIcon.Default
            ).then(
                if (n == "MOODBOARD") Modifier.clickable(
                    interactionSource = null, indication = null
                ) { open(Page.INKMOODS) } else Modifier
            ),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            BasicText(
                n, style = Ink.hud(10f, if (roomside) Ink.ink else Ink.dim)
            )
            // Any name not listed here, MOODBOARD included, gets up to three lines from the first
            // entries of bills, so a shorter bills gives fewer rows.
            val rows = when (n) {
                "MAINLINER" -> listOf("you called them yours", "existence, reduced to streams", "probably you too")
                "TRAPMUSIC" -> listOf(
                    "almost everything hip hop was made",
                    "tatted up when it mattered",
                    "it broke your hand",
                )
                "YOUR FREQUENCY" -> listOf(
                    "IF WE MUST. YOU'LL FIGHT ME AGAIN ANYWAY.",
                    "A BASEL SCHOOLGIRL, BAPTIZED BY DRUMS",
                    "WHERE THE FALLOUT SHELTERS LIVE",
                )
                "YOU'VE SAVED" -> listOf("KIOSK. NEWS. UNDER THE STICKER CRATER.", "A MENU FOR THE NEXT MONTH", "FIVE BOOKS. ONE STICKER PER COVER.")

                else -> bills.take(3).map { "TAKE IT. $it." }
            }
            // The rows always use ink colour; roomside only changes the heading colour and the
            // cursor.
            rows.forEach { BasicText(it, style = Ink.mono(12f, color = Ink.ink)) }
        }
    }
}
