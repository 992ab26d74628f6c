package app.ink.music

// Year at a glance: squares that fill as the days of the year pass — done days solid,
// today in the accent, nothing beyond it.
@Composable private fun YearArt(minutes: Long) {
    val now = remember { LocalDate.now() }
    // This is the fraction of the year before today: day 1 gives 0, and day 183 of 366 gives
    // 182/366, about 0.497.
    val gone = (now.dayOfYear - 1f) / now.lengthOfYear()
    BoxWithConstraints(Modifier.fillMaxSize().background(Ink.black).border(1.dp, Ink.line)) {
        Canvas(Modifier.fillMaxSize().padding(14.dp)) {
            val cols = Pack.WEEKS; val rows = 53
            // The cell takes the tighter of the two fits, shrunk to 76%; x0 and y0 then centre the
            // grid.
            val cell = (minOf(size.width / cols, size.height / rows) * 0.76f)
            val x0 = (size.width - cols * cell) / 2f; val y0 = (size.height - rows * cell) / 2f
            // The square for today is the elapsed fraction times the square count, truncated.
            val done = (gone * rows * cols).toInt()
            for (i in 0 until rows * cols) {
                // Squares are laid out row by row: column i % cols, row i / cols.
                val p = Offset(x0 + cols * cell / cols * (i % cols), y0 + rows * cell / rows * (i / cols))
                // Dots mode draws every square, lit up to and including today; square mode draws
                // nothing past today.
                when { Hand.dots -> drawCircle(if (i <= done) Ink.text else Ink.line, cell * 0.26f, p + Offset(cell / 2, cell / 2))
                    i < done -> drawRect(Ink.text, p, Size(cell * 0.82f, cell * 0.82f))
                    i == done -> drawRect(Ink.accent, p, Size(cell * 0.82f, cell * 0.82f)) }
            }
        }
        Text(now.year.toString(), color = Ink.dim, fontSize = 10.sp, fontWeight = FontWeight.Black, modifier = Modifier.align(Alignment.TopStart).padding(16.dp))
        // The percentage is truncated, so 0.997 shows as 99%.
        Text("${(gone * 100).toInt()}%", color = Ink.text, fontSize = 22.sp, fontWeight = FontWeight.Black, modifier = Modifier.align(Alignment.Center))
        cell()
    }
}
