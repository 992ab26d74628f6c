/*
 * a compose prompt that asks for a scrobble service and a user name. the service is picked by
 * tapping one of two words, and the name is typed into a field. both the field's submit and the
 * BRING IT IN word go through go(), which sets the bringing state that relabels and dims the
 * button. "not now" writes a marker file instead and then calls shut.
 */
package app.ink.music

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

val LISTEN_SHELVES: List<String> = emptyList()

/**
 * asks which scrobble service and name to bring listening in from. "not now" leaves
 * a know-me-shut mark in the home folder and closes.
 */
@Composable
private fun KnowMe(shut: () -> Unit) {
    // where starts on last.fm and is only ever set to one of the two listed words, so one of them
    // is always lit.
    val where = remember { mutableStateOf("last.fm") }
    val name = remember { mutableStateOf("") }
    val bringing = remember { mutableStateOf(false) }
    val said = remember { mutableStateOf<String?>(null) }
    fun go() {
        // a blank name or a bring already under way makes this a no-op, so a second tap or enter
        // doesn't start again.
        if (name.value.isBlank() || bringing.value) return
        bringing.value = true
        said.value = null
    }
    Column(Modifier.widthIn(max = 560.dp)) {
        Section(
            "DO YOU SCROBBLE?",
            "your listening on last.fm or listenbrainz, brought in by your name, so ink music knows you from today. nothing's sent, no password")
        Row {
            for (w in listOf("last.fm", "listenbrainz"))
                Word(w, pixel(14.sp, if (where.value == w) Ink.ink else Ink.dim), Modifier.padding(end = 26.dp), 8.dp) { where.value = w }
        }
        Spacer(Modifier.height(10.dp))
        Field("your ${where.value} name", name.value, { name.value = it }, "") { go() }
        // said starts null, and while it's null neither the message nor its spacer is drawn.
        said.value?.let { BasicText(it, pixel(12.sp, Ink.ink)); Spacer(Modifier.height(8.dp)) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // the headline is full ink only when a name is typed and nothing is bringing.
            // otherwise it's dim, though a tap still reaches go, which makes the same check.
            Word(if (bringing.value) "BRINGING IT IN" else "BRING IT IN",
                headline(28.sp, if (name.value.isNotBlank() && !bringing.value) Ink.ink else Ink.dim),
                Modifier.padding(end = 28.dp), 8.dp) { go() }
            Word("not now", pixel(13.sp, Ink.mid), Modifier, 8.dp) {
                // runCatching keeps a failed write from skipping shut(), so the prompt closes
                // either way.
                runCatching { File(Home.dir, "know-me-shut").writeText("") }
                shut()
            }
        }
    }
}
