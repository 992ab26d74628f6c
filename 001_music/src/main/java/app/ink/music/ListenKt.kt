/*
 * Edits a name in place: the field opens with the whole old name selected, and the result goes to
 * exactly one of onDone or onCancel. The focus handler and the key handler both end the edit
 * through done() or cancel(), and these share overState. Whichever path runs first decides the
 * outcome, and later triggers do nothing.
 */
package app.ink.music

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

// A text field that takes focus on entry, commits on Enter or when focus leaves,
// and cancels on Escape.
@Composable
private fun RenameField(
    name: String,
    onDone: (String) -> Unit,
    size: TextUnit = 20.sp,
    onCancel: () -> Unit,
) {
    val valueState =
        remember {
            // The selection covers the whole name, so the first keystroke replaces it. For
            // example, "Song" starts with 0..4 selected.
            mutableStateOf(TextFieldValue(name, TextRange(0, name.length)))
        }
    val focus = remember { FocusRequester() }
    // Becomes true on the first focus gain and never resets, so focus loss can only commit after
    // focus was really held.
    var hadState by remember { mutableStateOf(false) }
    // Set once the rename has ended, so it ends only once.
    var overState by remember { mutableStateOf(false) }
    // Requesting focus may throw if the field is not attached yet.
    LaunchedEffect(Unit) {
        runCatching { focus.requestFocus() }
    }
    // The local functions below read this delegate, so they always see the latest edited text.
    var value by valueState

    fun cancel() {
        if (overState) return
        overState = true
        onCancel()
    }

    fun done() {
        if (overState) return
        overState = true
        // The text is trimmed before comparing, so " Song " with name "Song" counts as unchanged
        // and ends as a cancel. onDone only ever receives a non-empty, different name.
        val text = value.text.trim()
        if (text.isEmpty() || text == name) onCancel() else onDone(text)
    }

    val ink = Ink.ink
    BasicTextField(
        value = value,
        onValueChange = { value = it },
        textStyle = headline(size),
        singleLine = true,
        cursorBrush = SolidColor(ink),
        modifier =
            typing(Modifier.fillMaxWidth().focusRequester(focus))
                .onFocusChanged { f ->
                    if (f.isFocused) {
                        hadState = true
                    // Only a field that had focus and then let go commits:
                    // when focus first arrives it has not had it yet.
                    } else if (hadState) {
                        // After Enter or Escape has already ended the edit, the focus loss that
                        // follows reaches this call but returns early because of overState.
                        done()
                    }
                }
                .onPreviewKeyEvent { k ->
                    if (k.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Returning true consumes Enter and Escape before the text field sees them.
                    // Every other key passes through with false.
                    when (k.key) {
                        Key.Enter -> {
                            done()
                            true
                        }
                        Key.Escape -> {
                            cancel()
                            true
                        }
                        else -> false
                    }
                },
    )
}
