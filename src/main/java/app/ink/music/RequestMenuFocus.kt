/*
 * Requests focus and swallows any throwable, so a failed request is silently ignored.
 */
package app.ink.music

import androidx.compose.ui.focus.FocusRequester

private fun requestMenuFocus(focus: FocusRequester) {
    try { focus.requestFocus() } catch (_: Throwable) { }
}
