/*
 * The Discord row: the Discord switch. While on, and Discord runs on this computer, the song
 * playing shows as your Discord status (Discord.kt); private listening keeps it off.
 */
package app.ink.music

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The song playing, on Discord. */
@Composable
fun DiscordSetting() {
    val on by Discord.on.collectAsState()
    SettingHead("DISCORD")
    BasicText(
        "the song playing shows on your discord, while discord is open on this computer. not while you listen privately",
        style = pixel(12.sp, Ink.mid),
    )
    Spacer(Modifier.height(12.dp))
    Pick(listOf("on" to on, "off" to !on)) { Discord.set(it == 0) }
    // Without an application to speak as, Discord won't take a status.
    if (on && Discord.client.isBlank())
        BasicText("this copy of ink music has no discord application to show it with", Modifier.padding(top = 8.dp), pixel(12.sp, Ink.ink))
}
