/*
 * Lays out the music step as a scrolling column with two tappable rows: one hands a chosen folder
 * to musicStepFolderPicked, the other flips the caller-owned server flag. The account state
 * decides both the second row's colour and text and whether SignIn shows.
 */
package app.ink.music

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

// The scrolling body of the music step: a tappable row that opens the folder
// picker, and a tappable row that toggles the server sign-in form.
@Composable
private fun MusicStepContent(
    files: Int,
    at: State<Int>,
    server: MutableState<Boolean>,
    account: State<Server.Account?>,
    fromServer: Int,
) {
    // Scrolls vertically and caps width at 640dp so the rows stay reachable and narrow on large
    // screens.
    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .widthIn(max = 640.dp)
    ) {
        // Passing null as the indication draws no ripple; the remembered lambda keeps one click
        // handler across recompositions.
        Column(
            Modifier
                .clickable(
                    remember { MutableInteractionSource() },
                    null,
                    onClick = felt(onClick = remember { { chooseFolder { musicStepFolderPicked(it) } } })
                )
                .padding(vertical = 10.dp)
        ) {
            // A files count of zero or less dims the heading to Ink.mid.
            BasicText("YOUR FILES", style = headline(30.sp, if (files > 0) Ink.ink else Ink.mid))
            // Keyed on at.value and files, so Library.said is reread only when one of them
            // changes. For example, 12 files gives said plus " · 12 songs".
            BasicText(
                remember(at.value, files) {
                    Library.said + " \u00b7 " + (if (files > 0) "$files songs" else "none here: pick a folder")
                },
                Modifier.padding(top = 4.dp),
                style = pixel(12.sp, Ink.mid)
            )
        }
        Spacer(Modifier.height(12.dp))
        // Tapping toggles server.value, which opens or closes the sign-in form below.
        Column(
            Modifier
                .clickable(
                    remember { MutableInteractionSource() },
                    null,
                    onClick = felt(onClick = remember { { server.value = !server.value } })
                )
                .padding(vertical = 10.dp)
        ) {
            BasicText("YOUR SERVER", style = headline(30.sp, if (account.value != null) Ink.ink else Ink.mid))
            // Not remembered, so it is rebuilt on every composition. Locale.ROOT keeps lowercasing
            // independent of the device locale. An account named "Home" with fromServer 40 reads
            // "home · 40 songs".
            BasicText(
                account.value?.let { it.name.lowercase(Locale.ROOT) + " \u00b7 " + fromServer + " songs" }
                    ?: "navidrome or subsonic",
                Modifier.padding(top = 4.dp),
                style = pixel(12.sp, Ink.mid)
            )
        }
        // The sign-in form shows only while the server row is open and no account is set
        if (server.value && account.value == null) {
            Spacer(Modifier.height(12.dp))
            SignIn()
        }
    }
}
