/*
 * Renders a card for an available app update: its version, its release notes and a row of controls
 * driven by Updates.step. Only three notes show at first, and a link expands the rest. The current
 * step decides the controls: percentage text and a thin progress bar while downloading or
 * installing, a retry button with the failure reason, or update and not-now buttons. The buttons
 * call Updates.take or Updates.notNow, and the card recomposes when the step flow emits.
 * Player.now is read only to warn that playback pauses during the install.
 */
package app.ink.music

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun UpdateCard(u: Update) {
    val step by Updates.step.collectAsState()
    val now by Player.now.collectAsState()
    // Keyed on u.version, so a card for a different update starts collapsed again; nothing here
    // sets the flag back to false.
    var all by remember(u.version) { mutableStateOf(false) }
    // take(3) on a list of three or fewer notes returns all of them, so no expand link is needed.
    val shown = if (all) u.notes else u.notes.take(3)

    Column(Modifier.widthIn(max = 640.dp).animateContentSize(tween(260, easing = Motion.expo))) {
        BasicText("new ink music", style = pixel(12.sp, Ink.mid))
        BasicText(
            u.version,
            Modifier.padding(top = 2.dp, bottom = 10.dp),
            style = headline(56.sp),
            maxLines = 1,
        )

        for (line in shown) {
            BasicText(
                line.lowercase(),
                Modifier.padding(bottom = 6.dp),
                pixel(13.sp, Ink.mid),
            )
        }
        // Example: seven notes show three lines plus "4 more", and the link disappears once it is
        // tapped.
        if (!all && u.notes.size > 3) {
            Word(
                "${u.notes.size - 3} more",
                pixel(13.sp, Ink.mid),
                Modifier.offset(x = (-4).dp),
                8.dp,
            ) { all = true }
        }

        Row(
            Modifier.padding(top = 12.dp).offset(x = (-4).dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            when (val s = step) {
                is Updating.Down -> BasicText(
                    "downloading ${(s.part * 100).toInt()}%",
                    Modifier.padding(start = 4.dp),
                    pixel(13.sp),
                )
                Updating.Installing -> BasicText(
                    "installing: ink music opens again in a moment",
                    Modifier.padding(start = 4.dp),
                    pixel(13.sp),
                )
                is Updating.Failed -> {
                    // Both retrying after a failure and accepting the offer go through
                    // Updates.take.
                    Word(
                        "TRY AGAIN",
                        headline(20.sp),
                        Modifier.padding(end = 22.dp),
                        8.dp,
                    ) { Updates.take() }
                    BasicText(s.why, style = pixel(13.sp, Ink.mid))
                }
                Updating.Offered -> {
                    Word(
                        "UPDATE",
                        headline(20.sp),
                        Modifier.padding(end = 22.dp),
                        8.dp,
                    ) { Updates.take() }
                    Word("not now", pixel(13.sp, Ink.mid), touch = 8.dp) { Updates.notNow() }
                }
            }
        }

        // Installing pins the target at 1 so the bar stays full; other steps aim at 0 while the
        // bar is hidden, so a later download starts from empty.
        val part = when (val s = step) { is Updating.Down -> s.part; Updating.Installing -> 1f; else -> 0f }
        // Called outside the condition below so the animation keeps its state across step changes.
        val drawn by animateFloatAsState(part, tween(260, easing = Motion.expo), label = "update")
        if (step is Updating.Down || step == Updating.Installing) {
            Box(
                Modifier
                    .padding(top = 12.dp)
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(Ink.line),
            ) {
                // The inner box covers the drawn fraction of the 1dp track; for example, 0.5 fills
                // half its width.
                Box(
                    Modifier.fillMaxHeight()
                        .fillMaxWidth(drawn)
                        .background(Ink.ink),
                )
            }
        }
        // now may be null, and comparing with true treats null as not playing.
        if (now?.playing == true && step == Updating.Offered) {
            BasicText(
                "the music stops a moment while it installs",
                Modifier.padding(top = 10.dp),
                pixel(13.sp, Ink.mid),
            )
        }
    }
}
