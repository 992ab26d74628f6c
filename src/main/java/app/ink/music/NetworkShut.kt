/*
 * Said at the top of the listen page while the server can't be routed to from a Mac (Server.shut):
 * macOS keeps the app off the local network until it is allowed in the privacy settings.
 */
package app.ink.music

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun NetworkShut() {
    val shut by Server.shut.collectAsState()
    if (!shut) return
    Column(Modifier.padding(bottom = 24.dp)) {
        BasicText("YOUR SERVER IS OUT OF REACH", style = headline(22.sp))
        BasicText(
            "macos keeps ink music off your local network. allow it in system settings, privacy & security, local network",
            Modifier.padding(top = 6.dp), pixel(12.sp, Ink.mid),
        )
        Word("open those settings", pixel(13.sp), Modifier.padding(top = 6.dp), 6.dp) {
            runCatching { ProcessBuilder("open", "x-apple.systempreferences:com.apple.preference.security?Privacy_LocalNetwork").start() }
        }
    }
}
