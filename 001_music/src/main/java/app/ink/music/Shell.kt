/*
 * Chooses a layout frame from the available width and keeps the shell's fixed place names, widths
 * and fold patterns.
 */
package app.ink.music

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Checks run widest first, so 1300 dp gives WIDE, 1000 dp gives MIDDLE and 959 dp gives NARROW.
 */
fun frameOf(width: Dp): Frame = when {
    width >= 1300.dp -> Frame.WIDE
    width >= 960.dp -> Frame.MIDDLE
    else -> Frame.NARROW
}

/** ── where we can be ─────────────────────────────────────────────── */
val PLACES = listOf("listen", "ink", "albums", "artists", "songs", "radio", "podcasts", "lists")

private val RAIL = 210.dp
private val FOLDED = 112.dp

// ── the fold ───────────────────────────────────────────────────────
private val FOLD_LEFT = listOf("..#", ".#.", "#..", ".#.", "..#")
/**
 * Each row is FOLD_LEFT's row reversed.
 */
private val FOLD_RIGHT = listOf("#..", ".#.", "..#", ".#.", "#..")

private val NOW = 360.dp
private val READ = 640.dp
private val NOW_LEAST = 300.dp
private val NOW_MOST = 620.dp
