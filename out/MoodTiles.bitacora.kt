package app.ink.music

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A quiet "<verb> → wrote …" line — the contract showing its hand. */
@Composable
private fun WroteLine(reply: String) {
    // The bag shows its hand: the contract the AI just wrote (clamped),
    // and where it signed before stepping back — wired, not decorated.
    val write = Artist.last() ?: return
    // This line is reached only when Artist.last() returned a write; otherwise the composable
    // draws nothing. A non-empty lastVerb wins, and an empty one falls back to the write's own
    // verb.
    val verb = Artist.lastVerb.ifEmpty { write.verb }
    BasicText(
        text = "$verb → wrote ${write.id} to the bag · wrote it again in itunes · ${write.signature} · clamped · stepped back",
        style = pixel(11.sp, Ink.soft),
        modifier = Modifier.padding(top = 6.dp),
    )
}

/** The logbook, printed from the seal — descriptive, verifiable prose. */
@Composable
private fun BitacoraCard() {
    // An artist card: the buttons above summon what you're hearing; this says
    // who made it — fixed fields, never model prose.
    val depth = rememberDepth()
    Card {
        // When depth is below 1 the column stretches to the card's width; at 1 or more it is held
        // to a fixed 720dp.
        val fill = if (depth < 1) {
            Modifier.fillMaxWidth()
        } else {
            Modifier.width(720.dp)
        }
        // Padding is applied after the width choice, so the text sits 18dp inside the fill or
        // inside the 720dp width.
        Column(fill.padding(horizontal = 18.dp, vertical = 16.dp)) {
            val agent = fmtAgent(Bitacora.agent)
            BasicText(text = agent.uppercase(), style = headline(36.sp))
            Spacer(Modifier.height(6.dp))
            BasicText(
                Bitacora.lynk,
                style = pixel(11.sp, Ink.soft),
            )
            Spacer(Modifier.height(8.dp))
            BasicText(
                text = Bitacora.profile,
                style = pixel(13.sp),
            )
            Spacer(Modifier.height(10.dp))
            BasicText(
                text = "classifiers: ${Bitacora.genres}",
                style = pixel(13.sp, Ink.mid),
            )
            Spacer(Modifier.height(6.dp))
            BasicText(
                text = "${Bitacora.contracts}  ·  clamped, not trusted",
                style = pixel(13.sp, Ink.mid),
            )
            Spacer(Modifier.height(6.dp))
            BasicText(
                text = "degrades by tier: ${Bitacora.tiers}",
                style = pixel(12.sp, Ink.soft),
            )
            Spacer(Modifier.height(10.dp))
            BasicText(Bitacora.seal, style = pixel(10.sp, Ink.soft))
            Spacer(Modifier.height(16.dp))
            BasicText("written · ${Bitacora.date}", style = pixel(9.sp, Ink.soft, ital = true))
        }
    }
}

/** A printed card: the tape-warmed surface on the back wall. */
@Composable
private fun Card(content: @Composable () -> Unit) {
    // The padding comes before clip and background, so the 12dp by 9dp margin stays outside the
    // rounded, tinted surface.
    Box(
        Modifier
            .padding(horizontal = 12.dp, vertical = 9.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Ink.card)
    ) { content() }
}
