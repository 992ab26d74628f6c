/*
 * Pulls Finding.query into the field state and puts the cursor at the end.
 */
package app.ink.music

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

fun syncSearchQuery(valueState: MutableState<TextFieldValue>) {
    // When the text already matches, the state is left alone, so the user's cursor stays put.
    if (valueState.value.text != Finding.query)
        valueState.value = TextFieldValue(
            Finding.query, TextRange(Finding.query.length),
        )
}
