/*
 * The private row: the Private switch. While on, nothing you play is kept in your history or sent
 * to last.fm, listenbrainz, YouTube or your server.
 */
package app.ink.music

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Listening that leaves no trace. */
@Composable
fun PrivateSetting() {
    val on by Private.on.collectAsState()
    SettingHead("PRIVATE")
    BasicText(
        "while on, what you play isn't kept: not in your history or your year, and not sent to last.fm, listenbrainz, youtube or your server",
        style = pixel(12.sp, Ink.mid),
    )
    Spacer(Modifier.height(12.dp))
    Pick(listOf("on" to on, "off" to !on)) { Private.set(it == 0) }
}
