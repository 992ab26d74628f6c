/*
 * The muted colour beside Milk: words with nothing behind them yet, counts and rules. It follows
 * paper as the ink does.
 */
package app.ink.music

import androidx.compose.ui.graphics.Color

val Mute: Color get() = Ink.dim
