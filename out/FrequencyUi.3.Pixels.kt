package app.ink.music

@Composable
private fun Pixels(
  tuned: Float,
  moving: Boolean,
  needle: Color,
  newColour: Color,
  hover: Float?,
  modifier: Modifier,
) {
  val cols = 26
  val rows = 13

  // Flicker advances only while moving and reduced motion is off; stops once either changes.
  var tick by remember { mutableIntStateOf(0) }
  val less by Moves.less.collectAsState()
  LaunchedEffect(moving, less) { if (moving && !less) while (true) { delay(140); tick++ } }

  // Settle sweep on open: enough steps for every staggered column, 100 ms apart, then still
  var settle by remember { mutableIntStateOf(0) }
  LaunchedEffect(Unit) { repeat(((cols - 1) * 0.85f + 1f).toInt() + 1) { delay(100); settle++ } }

  // tick and settle are read inside the drawing lambda at draw time, so their changes trigger a
  // redraw without being remember keys.
  Canvas(modifier, onDraw = remember(tuned, newColour, hover, moving, needle) {
    {
      val w = size.width
      val h = size.height
      // Peak is fixed at .55 while moving; otherwise it shrinks as the gap grows, e.g. a gap of .3
      // gives .7, never below .05.
      val peak = when {
        moving -> .55f
        tuned != null && hover != null -> (1f - abs(hover - tuned).coerceIn(0f, 1f)).coerceIn(0.05f, 1f)
        else -> .13f
      }
      // Rows lit per column, rippling outward from the hover position
      fun lit(i: Int): Int {
        val n = nx(i, cols, rows, w, h)
        val d = abs(n - (hover ?: n)).coerceIn(0f, 1f)
        // With peak .7, the radius rounds 9.1 to 9, so mid is 13 - 1 - 9 = 3 rows before the
        // ripple is subtracted.
        val radius = (peak * rows.toFloat()).roundToInt()
        val mid = rows - 1 - radius
        val wave = if (hover in zeroInclusive .. oneInclusive)
          ((0.5 + 0.5 * sin((n * 2.6 - (tick.toFloat()) * .55) * PI)) * 1.6 * (.4 + .6 * (1 - d))).roundToInt()
          else 0
        // The clamp keeps at least two rows lit in every column.
        return (mid - wave).coerceIn(2, rows)
      }
      for (i in 0 until cols) {
        // Smoothstep fade-in, staggered per column
        val f = (settle - i * 0.85f).coerceIn(0f, 1f).let { it * it * (3 - 2 * it) }
        val x = (w * (i + .5f) / cols)
        // The needle is drawn before the fade check, so it appears even in columns not yet faded
        // in.
        if (tuned != null || moving) drawLine(needle, Offset(x, h - 2), Offset(x, (h - 2 - min(peak, .95f) * (h - 6)).coerceAtLeast(4f)), 1.8f)
        if (f <= 0f) continue
        val lit = lit(i)
        for (j in 0 until rows) if (j < lit) {
          val y = h - cellH(j, rows, h)
          // Adding tick flips the checkerboard on each flicker step.
          val op = (if ((j + i + tick) % 2 == 0) .82f else .56f) * (.55f + .45f * (j / (rows - 1f)))
          // Checkerboard opacity, brighter toward the top rows
          drawCircle(newColour, cellH(j, rows, h), Offset(x, y), op * f, blendMode = BlendMode.SrcOver)
        }
      }
    }
  })
}
