package app.ink.music

import androidx.compose.runtime.Composable

/**
 * One line of a destination offer: its [word], an optional [count], whether it is [lit], an
 * optional composable drawn [beside] it, and what [pick] applies.
 */
class DropRow(val word: String, val count: Int?, val lit: Boolean, val beside: (@Composable () -> Unit)? = null, val pick: () -> Unit)
