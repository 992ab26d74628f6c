package app.ink.music

    // Keyed by id, so the old page switches its flag off in onDispose before the new page switches
    // its own on.
    DisposableEffect(id) {
        if (mine) inkMode(true) else pageScroll(true)
        onDispose { if (mine) inkMode(false) else pageScroll(false) }
    }
