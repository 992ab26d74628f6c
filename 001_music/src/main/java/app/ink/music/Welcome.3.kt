/*
 * Shows an onboarding step asking which artists the user likes. LikeStep reads songs from Library,
 * ranks their artists, merges them with the fallback list and shows each name as a tappable entry
 * inside StepFrame, whose DONE button unlocks once a choice exists.
 */
package app.ink.music

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import java.util.Locale

/** Common artists as a fallback ranking when the library is small/unknown. */
private val OFFERED = listOf(
    "سامي الورد", "خالد عبدالرحمن", "محمد عبده", "عبادي الجوهر", "أبو بكر سالم",
    "راشد الماجد", "أصالة نصري", "ماجدة الرومي", "فيروز", "أم كلثوم",
    "عبدالحليم حافظ", "وائل كفوري", "نانسي عجرم", "عمرو دياب", "تامر حسني",
    "ليان الفجر", "عايض", "هادي النسيم", "زياد الموج", "ريم الضياء"
)

@Composable
private fun LikeStep(onBack: () -> Unit, onDone: () -> Unit) {
    // Rank the artists the USER actually has in their library (most songs first), then
    // pad with common artists; blank and "Unknown" artists are skipped.
    val songs by Library.songs.collectAsState()
    // Recomputed only when songs changes. A song credited "A, B" counts once for each, so songs
    // "A, B" and "A" give [A, B]. The split needs exactly ", ", so "A,B" stays one name.
    val mine = remember(songs) {
        songs
            .flatMap { it.artist.split(", ") }
            .filter { it.isNotBlank() && it.lowercase(Locale.ROOT) != "unknown" }
            .groupingBy { it }
            .eachCount()
            .entries
            .sortedByDescending { it.value }
            .take(8)
            .map { it.key }
    }
    // Library artists first, then the common ones, without case-insensitive duplicates.
    val offered = remember(mine) {
        (mine + OFFERED).distinctBy { it.lowercase(Locale.ROOT) }.take(24)
    }
    // Kept across recompositions; taps add or remove exact strings from offered.
    val picked = remember { mutableStateListOf<String>() }
    val genres = remember { mutableStateListOf<String>() }
    StepFrame(
        "WHAT DO YOU LIKE?",
        onBack,
        {
            // Enabled as soon as either list holds an entry.
            Button(onClick = onDone, enabled = picked.isNotEmpty() || genres.isNotEmpty()) {
                Text("DONE")
            }
        },
        true
    ) {
        Column {
            // Shows at most 24 names: up to 8 from the library plus the fallback list, trimmed
            // after dedupe. A tap changes picked, which redraws this list so on matches the new
            // selection.
            offered.forEach { name ->
                val on = name in picked
                Text(
                    text = name,
                    modifier = Modifier.clickable { if (on) picked.remove(name) else picked.add(name) }
                )
            }
        }
    }
}
