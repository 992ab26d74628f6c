/*
 * Builds the show search entry, with a caption, a large single-line field and a rule, all reading
 * and writing one shared showQuery value, so anything else that reads it sees every edit at once.
 */
package app.ink.music

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Show search field with a placeholder, a clear button while a query is typed, and a divider beneath.
@Composable
private fun FindShow() {
    Column(Modifier.fillMaxWidth().padding(top = 4.dp)) {
        BasicText("find a show, or paste its feed", style = pixel(12.sp, Ink.mid))
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives this Box all width left after the clear word, so the field narrows
            // while clear is shown.
            Box(Modifier.weight(1f)) {
                // Box stacks its children, so the field draws over this placeholder in the same
                // spot; the first typed character hides it.
                if (showQuery.isEmpty()) BasicText("SONG EXPLODER", style = headline(30.sp, Ink.dim))
                // The field keeps no text itself: each edit goes into showQuery, and recomposition
                // feeds it back.
                BasicTextField(
                    value = showQuery, onValueChange = { showQuery = it },
                    singleLine = true, textStyle = headline(30.sp), cursorBrush = SolidColor(Ink.ink),
                    modifier = typing(Modifier.fillMaxWidth()),
                )
            }
            // Resetting showQuery to empty brings back the placeholder and removes this clear word
            // together.
            if (showQuery.isNotEmpty()) Word("clear", pixel(13.sp, Ink.mid), Modifier.padding(start = 16.dp), 8.dp, { showQuery = "" })
        }
        Spacer(Modifier.height(6.dp))
        Box(Modifier.fillMaxWidth().height(1.dp).background(Ink.line))
    }
}
