/*
 * Requests focus and discards any exception the request throws instead of propagating it.
 */
package app.ink.music

import androidx.compose.ui.focus.FocusRequester

fun requestFocusSafely(requester: FocusRequester) {
    runCatching { requester.requestFocus() }
}
