package app.ink.music

import androidx.compose.runtime.snapshots.SnapshotStateList

// Hands a snapshot of the current page stack to PageScroll.
internal fun stackPages(pages: SnapshotStateList<Page>) = PageScroll.stack(pages.toList())
