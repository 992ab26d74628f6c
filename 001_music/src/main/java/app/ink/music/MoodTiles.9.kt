/*
 * Composables that lay out a festival screen: a header that switches size and layout at a 900dp
 * width, a one-line readout of the last write that Artist records, and a card that prints fixed
 * Bitacora fields on a shared rounded Card surface. The header needs a BoxWithConstraintsScope
 * receiver so it can read maxWidth, and it passes scope and said straight through to Soon. A
 * stroked two-diamond glyph is declared at the end.
 */
package app.ink.music

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

// ── UI: header + the shortlist ──────────────────────────────────────────────

/** Festival header: facts line and big name; the "soon" block sits beside it when wide, below it otherwise. */
@Composable
private fun BoxWithConstraintsScope.FestivalHeader(
    f: Festivals.Festival,
    scope: CoroutineScope,
    said: MutableState<String>,
) {
    // For example, at 1000dp the name is set at 96sp and Soon sits in the row; at 600dp the name
    // is 64sp and Soon drops below after an 18dp gap.
    val wide = maxWidth >= 900.dp
    val big = if (wide) 96.sp else 64.sp
    Column {
        Row(verticalAlignment = Alignment.Bottom) {
            // The weight makes the text column take whatever width is left in the row, so Soon
            // keeps its natural width beside it.
            Column(Modifier.weight(1f)) {
                BasicText(
                    text = "${f.city} \u00b7 ${dates(f)} \u00b7 ${f.artists.size} artists".lowercase(),
                    style = pixel(13.sp, Ink.mid),
                )
                Spacer(Modifier.height(8.dp))
                BasicText(
                    text = f.name.uppercase(),
                    style = headline(big).copy(lineHeight = big * 0.95f),
                )
            }
            // Only one of the two Soon calls ever runs, because this condition and the one below
            // are opposites.
            if (wide) {
                Spacer(Modifier.width(40.dp))
                Soon(wide, f, scope, said)
            }
        }
        if (!wide) {
            Spacer(Modifier.height(18.dp))
            Soon(wide, f, scope, said)
        }
    }
}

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

/**
 * Two closed diamonds on a 24-unit view box, the outer with corners at 3 and 21 and the inner at 7
 * and 17. The transparent fill with a 1.9dp stroke leaves only the outlines visible.
 */
private val MarksGlyph = Glyph(
    viewBoxSize = 24f,
    fill = Color.Transparent,
    strokeWidthDp = 1.9f,
    paths = listOf(
        xmlPath {
            moveTo(12f, 3f)
            lineTo(21f, 12f)
            lineTo(12f, 21f)
            lineTo(3f, 12f)
            close()
        },
        xmlPath {
            moveTo(12f, 7f)
            lineTo(17f, 12f)
            lineTo(12f, 17f)
            lineTo(7f, 12f)
            close()
        },
    ),
)
