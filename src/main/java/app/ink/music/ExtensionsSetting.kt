/*
 * Renders the list of extension sources and a form to add, edit or remove them. Each row shows the
 * source's name (or the host taken from its url), a lossless note, and, when the source is on, a
 * line from extensionSaid about its last report. A loop refreshes those reports every five
 * seconds. Clicking a row copies its url and name into the shared editing, url and name states,
 * which turns ADD into SAVE. go submits the form and leave clears all four states.
 */
package app.ink.music

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** Plain words for what an extension said about the last song, and how long ago. */
fun extensionSaid(x: YourExtensions.Said): String {
    // The first matching case wins, so a found result hides any reason text. An unmatched reason
    // shows its first parenthesised part, or the whole reason when that part is blank: "failed
    // (timeout) x" gives "timeout".
    val what = when {
        x.found -> "found the last song"
        x.why.startsWith("unreachable") -> "couldn't be reached"
        x.why.contains("encrypted") -> "had the last song only encrypted"
        x.why.contains("not in its search") -> "didn't have the last song"
        // Shows the digits after "http ", so "http 403 forbidden" reads "said no (403)".
        Regex("http (\\d+)").find(x.why) != null -> "said no (${Regex("http (\\d+)").find(x.why)!!.groupValues[1]})"
        else -> x.why.substringAfter("(").substringBefore(")").ifBlank { x.why }
    }
    // Counts whole minutes since the report, rounded down: 150 minutes reads "2 h ago" and 3000
    // minutes reads "2 d ago".
    val ago = ((System.currentTimeMillis() - x.at) / 60_000).toInt()
    val when_ = when {
        ago < 1 -> "just now"
        ago < 60 -> "$ago min ago"
        ago < 1440 -> "${ago / 60} h ago"
        else -> "${ago / 1440} d ago"
    }
    return "$what · $when_"
}

@Composable
fun ExtensionsSetting() {
    val sources = Extensions.sources.collectAsState()

    // url of the addon being edited, null when adding a new one
    val editing = remember { mutableStateOf(null as String?) }

    val url = remember { mutableStateOf("") }

    val name = remember { mutableStateOf("") }

    // message shown under the fields after a failed add or save
    val said = remember { mutableStateOf(null as String?) }

    // what each addon said about the last song, by url
    val last = Extensions.said.collectAsState()

    // urls of the addons that serve lossless
    val lossless = Extensions.lossless.collectAsState()
    // Polls for as long as this composable is shown; the loop is cancelled with the effect when it
    // leaves composition.
    LaunchedEffect(Unit) { while (true) { Extensions.refreshSaid(); delay(5000) } }
    for (s in sources.value) {
        Column(Modifier.padding(bottom = 12.dp)) {
            // Loads this source into the form and clears any old message, so the button switches
            // to SAVE.
            Column(Modifier.clickable(remember { MutableInteractionSource() }, null, onClick = felt {
                editing.value = s.url; url.value = s.url; name.value = s.name; said.value = null
            })) {
                val host = Regex("""^https?://(?:[^/?#@]*@)?([^/?#:]+)""").find(s.url)?.groupValues?.get(1).orEmpty()
                BasicText((s.name.ifBlank { host }).lowercase(), style = pixel(14.sp, if (editing.value == s.url) Ink.ink else Ink.mid))
                if (s.url in lossless.value) BasicText("lossless · about a gb an hour", style = pixel(12.sp, Ink.mid))
                if (s.on) last.value[s.url]?.let { BasicText(extensionSaid(it), style = pixel(12.sp, if (it.found) Ink.ink else Ink.mid)) }
            }
            Spacer(Modifier.height(4.dp))
            // Index 0 is the "on" pair, so picking it turns the source on.
            Pick(listOf("on" to s.on, "off" to !s.on)) { Extensions.turn(s.url, it == 0) }
        }
    }
    BasicText(if (sources.value.isEmpty()) "paste an addon's link" else "click to change", style = pixel(12.sp, Ink.mid))
    Spacer(Modifier.height(14.dp))
    // Resets the form to adding mode.
    fun leave() { editing.value = null; url.value = ""; name.value = ""; said.value = null }
    fun go() {
        if (url.value.isBlank()) return
        // When a source is being edited, edit is keyed by its original url; otherwise add is used.
        // Both report whether the change was taken.
        val ok = editing.value?.let { Extensions.edit(it, url.value, name.value) } ?: Extensions.add(url.value, name.value)
        // On failure, a null from clean is shown as a bad address, and any other refusal as a
        // duplicate.
        if (ok) leave() else said.value = if (Extensions.clean(url.value) == null) "that isn't an http or https address" else "that address is here already"
    }
    // Typing an address clears the message, and the trailing action in either field submits.
    Field("address", url.value, { url.value = it; said.value = null }, "https://") { go() }
    Field("name", name.value, { name.value = it }, "") { go() }
    said.value?.let { BasicText(it, style = pixel(12.sp, Ink.ink)); Spacer(Modifier.height(10.dp)) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A blank address only greys the button; go itself ignores a blank url.
        Word(if (editing.value == null) "ADD" else "SAVE", headline(40.sp, if (url.value.isBlank()) Ink.mid else Ink.ink), Modifier.padding(end = 26.dp), 10.dp) { go() }
        editing.value?.let { eu ->
            Word("leave it", pixel(14.sp, Ink.mid), Modifier.padding(end = 26.dp), 8.dp) { leave() }
            // Removes by the url captured when editing began, not by the url typed since.
            Word("take it away", pixel(14.sp, Ink.mid), Modifier, 8.dp) { Extensions.remove(eu); leave() }
        }
    }
}
