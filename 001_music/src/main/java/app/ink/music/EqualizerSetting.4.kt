/*
 * Shows a search box over the headphone list and, when a model is tapped, fetches that model's
 * curve and reports it. The list loads once on the IO dispatcher, and the typed text filters it
 * into tappable rows. A tap sets the `reading` status and launches `pickPhones` in the
 * composable's coroutine scope. `pickPhones` passes the model to `pick` with callbacks: progress
 * text flows back into `reading`, and the result reaches `onPicked` as a label and an integer
 * curve.
 */
package app.ink.music

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Search over the headphone models autoeq has measured (empty when autoeq couldn't be reached); tapping one
 *  reads it and reports it through [onPicked]. */
@Composable
private fun Headphones(onPicked: (String, List<Int>) -> Unit) {
    val scope = rememberCoroutineScope()
    var typed by remember { mutableStateOf("") }
    // Stays null until the load finishes, so null means still loading; any failure in the fetch
    // becomes an empty list.
    val all by produceState<List<Eq.Phones>?>(null) {
        value = runCatching { withContext(Dispatchers.IO) { fetchPhones() } }.getOrDefault(emptyList())
    }
    // Status for the current pick: set on tap, overwritten by `pickPhones` progress through
    // `said`, and shown only once something is typed.
    var reading by remember { mutableStateOf<String?>(null) }
    // The search field takes focus as soon as it appears.
    val field = remember { FocusRequester() }
    // Wrapped so that a focus request that fails doesn't throw out of the effect.
    LaunchedEffect(Unit) { runCatching { field.requestFocus() } }
    Column(modifier = Modifier.padding(top = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BasicText("headphones > ", style = pixel(14.sp, color = Ink.dim))
            BasicTextField(
                value = typed,
                onValueChange = { typed = it },
                modifier = typing(Modifier.weight(1f).focusRequester(field)),
                textStyle = pixel(14.sp),
                singleLine = true,
                cursorBrush = SolidColor(Ink.ink),
            )
        }
        Spacer(Modifier.height(8.dp))
        BasicText(
            when {
                all == null -> "reading autoeq's list"
                all!!.isEmpty() -> "autoeq couldn't be reached"
                typed.isBlank() -> "${all!!.size} headphones measured, from autoeq"
                else -> reading ?: ""
            },
            style = pixel(12.sp, color = Ink.mid),
        )
        all?.let { list ->
            for (match in Eq.find(list, typed)) {
                // Remembered per match, scope and callback so `pointerInput` restarts only when
                // one of them changes, not on every recomposition.
                val tap = remember(match, scope, onPicked) {
                    PointerInputEventHandler {
                        detectTapGestures(onTap = {
                            reading = "reading ${match.name.lowercase()}"
                            scope.launch { pickPhones(onPicked, match, { reading = it }) }
                        })
                    }
                }
                Column(modifier = Modifier.fillMaxWidth().padding(vertical = 7.dp).pointerInput(match, tap)) {
                    BasicText(match.name.uppercase(), style = headline(18.sp), maxLines = 2)
                    BasicText("measured by ${match.by.lowercase()}", style = pixel(12.sp, color = Ink.mid))
                }
            }
        }
    }
}

/** Reads the chosen model's curve and hands it to [onPicked], reporting progress through [said]. */
private suspend fun pickPhones(onPicked: (String, List<Int>) -> Unit, phones: Eq.Phones, said: (String) -> Unit) {
    // The trailing block receives the chosen id and runs only if `pick` invokes it; the other
    // arguments describe the model and supply the label and carry text.
    pick(
        said = said,
        family = "headphones",
        name = phones.name,
        choices = phones.choices,
        label = Eq.long,
        carry = { "no built-in is autoeq's ${phones.name}'s compensation" },
    ) { id ->
        val curve = curves(phones.name, id)
        // The label joins the id's `Eq.long` text with the model name, as "<label> for <name>".
        onPicked("${Eq.long(id)} for ${phones.name}", curve)
    }
}
