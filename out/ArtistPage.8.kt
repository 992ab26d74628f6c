/*
 * Renders an artist page's about section and social links. The bio is the artist's own about text
 * when it parses to something non-empty; otherwise it is built from album counts, singles,
 * matching picks and likes. That text is split into an optional pull quote, a clipped first
 * paragraph and a "more" word, and tapping either of the last two sets the caller's shared reading
 * flag. Links are fetched off the main thread once info exists or loading ends, then merged,
 * deduplicated and sorted into a wrapping row.
 */
package app.ink.music

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.net.toUri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The caller owns reading, and this composable only ever sets it to true; quote sizes the pull
 * quote and lines caps the paragraph.
 */
@Composable
private fun ArtistPageContent(
    i: ArtistInfo?,
    loading: Boolean,
    localAlbums: List<Album>,
    tail: String,
    tubeAlbums: List<TubeAlbum>,
    weightName: String,
    reading: MutableState<Boolean>,
    quote: TextUnit,
    lines: Int,
) {
    Column {
        // Collecting the picks here means the built bio is recomputed whenever picks change, not
        // only when the info or album counts do.
        val taste by Picks.said.collectAsState()
        // The artist's own about when there is one; otherwise facts built from
        // the records, singles, picks and likes.
        val bio = i?.about?.let { raw ->
            Bio.of(raw)?.takeIf { it.first.isNotEmpty() }
        } ?: i?.let { info ->
            remember(info, taste, localAlbums.size, tubeAlbums.size) {
                // A pick counts when the part of its artist before the first ", " folds equal to
                // weightName, so "A, B" is compared as "A"; each distinct from value becomes one
                // fan.
                val fans = taste.filter { Curation.folded(it.artist.substringBefore(", ")) ==
                    Curation.folded(weightName) }.map { it.from }.distinct()
                // The facts string is then paired with null so both branches yield a pair whose
                // first is the text.
                Bio.facts(localAlbums.size + tubeAlbums.size, info.singles.size, fans,
                    info.like.map { it.name }, info.audience)
            }?.let { it to null }
        }
        // With no info and no about text the whole about block is skipped.
        if (bio != null) {
            Column(Modifier.widthIn(max = 720.dp)) {
                    // Keying on the text keeps the quote split from rerunning on every
                    // recomposition.
                    val (bq, rest0) = remember(bio.first) { Artists.pullQuote(bio.first) }
                    // Only the first line of the remainder is shown inline.
                    val about = remember(rest0) { rest0.substringBefore('\n').trim() }
                    Label("about")
                    // The quote is uppercased with a line height of 1.14 times its size, so 28.sp
                    // gives about 31.9.sp.
                    if (bq != null) {
                        BasicText(
                            bq.uppercase(),
                            style = headline(quote).copy(lineHeight = quote * 1.14f),
                        )
                        Spacer(Modifier.height(14.dp))
                    }
                    if (about.isNotEmpty()) {
                        // The tap has no ripple, and text past the line cap ends in an ellipsis.
                        BasicText(
                            about,
                            Modifier.clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = felt { reading.value = true },
                            ),
                            pixel(13.sp, Ink.ink.copy(alpha = 0.75f))
                                .copy(lineHeight = 22.sp),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = lines,
                        )
                    }
                    // "more" appears whenever anything remains after the quote, even a single line
                    // already shown above.
                    if (rest0.isNotEmpty()) {
                        Word(
                            "more", pixel(12.sp, Ink.mid), Modifier.padding(top = 6.dp),
                            gap = 8.dp,
                        ) { reading.value = true }
                    }
            }
        }
        // Socials wait until the info has arrived or loading has ended.
        val ready = i != null || !loading
        // Local titles come first, then the info's album titles; duplicates are kept.
        val names = remember(localAlbums, i) {
            localAlbums.map { it.title } + (i?.albums ?: emptyList())
                .map { it.title }
        }
        // Until ready the list stays empty, and the fetch reruns when tail, ready or the titles change.
        val links by produceState(emptyList<Socials.Link>(), tail, ready, names) {
            if (!ready) return@produceState
            val map = withContext(Dispatchers.IO) {
                // Each title is looked up with the full title list; results are flattened, kept
                // once per target and ordered by kind.
                names.associateWith { Socials.get(tail, it, names) }
            }
            value = map.values.flatten().distinctBy { it.to }
                .sortedBy { it.kind }
        }
        if (links.isNotEmpty()) FlowRow(
            Modifier.widthIn(max = 720.dp).padding(top = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            val ctx = LocalContext.current
            // runCatching drops any failure to start the viewer, such as no app handling the link.
            fun open(to: String) = runCatching {
                ctx.startActivity(
                    android.content.Intent(android.content.Intent.ACTION_VIEW, to.toUri())
                        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
            links.forEachIndexed { idx, l ->
                val neb = LocalNebula.current
                // label links carry a symbol derived from their name
                val symbol = if (l.kind == "label") neb.symbolFor(l.name) else ""
                // A label with a symbol is shown as HTML, and focusing it hovers that symbol.
                clue(
                    "${Socials.head(l.kind)}${if (symbol.isNotEmpty()) " $symbol" else ""}",
                    html = symbol.isNotEmpty(),
                    remember { MutableInteractionSource() },
                    Modifier.onFocusChanged { if (it.isFocused && symbol.isNotEmpty()) neb.hover(symbol, align = 0) },
                ) { open(l.to) }
                // Separators go between links, never after the last.
                if (idx < links.size - 1) Separator()
            }
        }
    }
}
