/*
 * The skip-talking row: the SkipTalking switch. While on, the talk in a YouTube song (an intro, an
 * outro, a skit), as SponsorBlock marks it, is jumped over.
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

/** Past the talk in a video's song. */
@Composable
fun SkipTalkingSetting() {
    val on by SkipTalking.on.collectAsState()
    SettingHead("SKIP THE TALKING")
    BasicText(
        "in songs from youtube, the parts that aren't music (an intro, a skit, the talk at the end) are jumped over, as sponsorblock's listeners marked them",
        style = pixel(12.sp, Ink.mid),
    )
    Spacer(Modifier.height(12.dp))
    Pick(listOf("on" to on, "off" to !on)) { SkipTalking.set(it == 0) }
}
