// Left out of the build (app helper): Desk.kt's MiniWindowContent and SizeShown's first body,
// both written for another program's types (Session.bag, Win32, Corners, Sleeve, CurledSheet, names, grown);
// the mini window is MiniPlayer and the size readout SizeShownContent.

/*
 * Builds the mini player window's content and a readout of the current size. The mini window
 * collects the chosen size and the playing item as state. It sizes itself to a 300 dp square times
 * the scale from Size.of, and draws the cover and sleeve on a draggable black surface. On Windows
 * it also ties window teardown to Home. carriesFiles accepts only drag events that carry a file
 * list, and the readout shows the same scale as a percentage.
 */
// content of the mini window: the album sleeve on a black, draggable surface
@Composable
private fun MiniWindowContent(state: WindowState, window: FrameWindowScope) {
    window.window.background = java.awt.Color.BLACK
    // the mini window scales with the chosen size
    val chosen by Size.chosen.collectAsState()
    val k = Size.of(chosen)
    // keyed on k, so the window is resized again whenever the scale changes; a scale of 1.5 gives
    // 450 by 450 dp
    LaunchedEffect(k) { state.size = DpSize((300 * k).dp, (300 * k).dp) }
    LaunchedEffect(Unit) { Session.bag.mini = true }
    // keyed on the AWT window, so Home.unhome runs when this content leaves composition or the
    // window object changes
    if (Home.windows) DisposableEffect(window.window) { onDispose { Home.unhome(window.window) } }
    if (Home.windows) LaunchedEffect(Unit) {
        // waits 64 ms after the first composition before Win32.compassTitle is applied to the
        // window
        delay(64); Win32.compassTitle(window.window)
    }
    // when Home.home() returns null, the window keeps its current position
    LaunchedEffect(Unit) { state.position = Home.home() ?: state.position }
    val now by Player.now.collectAsState()
    // the delegated value is copied into a local so the nullable track can be read through n
    val n = now
    window.WindowDraggableArea {
        Sized {
            Box(Modifier.wrapContentSize(unbounded = true), contentAlignment = Alignment.Center) {
                Corners(n.track?.cover) { Sleeve(n.mark, bright = false) }
            }
        }
    }
}


            CurledSheet {
                var prev by remember { mutableStateOf(chosen) }
                LaunchedEffect(chosen) { prev = chosen }
                // In the composition where chosen has just risen, prev still holds the old size,
                // so the growth is scaled by Motion.spring. The effect above then updates prev,
                // and later compositions scale by 1.
                val e = if (chosen.ordinal > prev.ordinal) Motion.spring else 1f
                Text(
                    names[chosen],
                    color = Page.dim,
                    style = TextStyle(
                        fontFamily = Sans,
                        fontSize = (13f + grown[chosen] * e).sp,
                        fontWeight = FontWeight.W600,
                        fontFeatureSettings = Feat,
                    ),
                    modifier = Modifier.padding(horizontal = 26.dp, vertical = 16.dp),
                )
            }
