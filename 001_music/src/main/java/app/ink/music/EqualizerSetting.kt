/*
 * Fetches a headphone correction or the headphone list on the IO dispatcher; a usable correction
 * goes to the caller, and otherwise a message is set in the shared text state.
 */
package app.ink.music

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Pick the correction a phones entry carries, and name it — trimmed of its qualifiers. */
internal suspend fun pickCorrection(p: Eq.Phones, onPicked: (name: String, levels: List<Int>) -> Unit, said: MutableState<String>) {
    val levels = withContext(Dispatchers.IO) { Eq.correction(p) }
    // The label keeps only the text of p.by before " on ", so "X on Y" becomes "X"; text without "
    // on " is kept whole.
    if (levels != null) onPicked("${p.name} · ${p.by.substringBefore(" on ")}, autoeq", levels)
    else said.value = "autoeq has no correction for that one we can use"
}

/** The headphone list, off the main thread. */
internal suspend fun loadPhones(): List<Eq.Phones> = withContext(Dispatchers.IO) { Eq.phones() }
