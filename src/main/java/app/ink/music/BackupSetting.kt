/*
 * The backup row: everything ink music keeps on this computer saved into one zip, or such a zip
 * put back (Backup.save, Backup.restore), each to or from a file you choose. What's put back is
 * read at the next start, so after a restore ink music offers to close.
 */
package app.ink.music

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Your settings, loves, lists and history, in one file and back. */
@Composable
fun BackupSetting() {
    val scope = rememberCoroutineScope()
    val said = remember { mutableStateOf(null as String?) }
    // Set once a restore wrote files, which take hold at the next start.
    val back = remember { mutableStateOf(false) }
    SettingHead("BACKUP")
    BasicText(
        "your settings, loves, lists, history and sign-ins in one zip, to keep or to carry to another computer. songs kept offline stay out",
        style = pixel(12.sp, Ink.mid),
    )
    Spacer(Modifier.height(12.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Word("SAVE ONE", headline(28.sp), Modifier.padding(end = 26.dp), 8.dp) {
            val to = Backup.choose(saving = true) ?: return@Word
            said.value = "saving"
            scope.launch {
                said.value = runCatching { withContext(Dispatchers.IO) { Backup.save(to) } }
                    .fold({ "$it files saved in ${to.name}" }, { "it couldn't be saved there: ${it.message?.lowercase()}" })
            }
        }
        Word("put one back", pixel(14.sp, Ink.mid), Modifier, 8.dp) {
            val from = Backup.choose(saving = false) ?: return@Word
            said.value = "putting it back"
            scope.launch {
                val r = runCatching { withContext(Dispatchers.IO) { Backup.restore(from) } }
                said.value = r.fold({
                    when (it) {
                        is Backup.Back.Done -> { back.value = true; "${it.files} files put back" }
                        Backup.Back.NotOurs -> "that isn't an ink music backup"
                        Backup.Back.Phone -> "that's your phone's backup: put it back on the phone"
                    }
                }, { "it couldn't be read: ${it.message?.lowercase()}" })
            }
        }
    }
    said.value?.let { BasicText(it, Modifier.padding(top = 10.dp), pixel(12.sp, Ink.ink)) }
    if (back.value) {
        BasicText("they take hold when ink music opens again", style = pixel(12.sp, Ink.mid))
        Word("CLOSE INK MUSIC", headline(28.sp), Modifier.padding(top = 8.dp), 8.dp) { Backup.end() }
    }
}
