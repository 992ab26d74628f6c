/*
 * Builds a settings list in Compose, where each row shows a setting's name and current value and
 * expands on tap to show an optional explanation and its controls. Rows share one Opened object
 * from rememberOpened, and a row is open exactly when opened.name equals its name, so opening one
 * row closes whichever was open. Each row gives its content LocalInRow = true, which makes a
 * SettingHead inside skip its headline. Each row draws only the divider above itself, so RowsEnd
 * must follow the last row; Pick and PickLabel lay out choices inside a row's content, and Secret
 * takes a password or a token without showing it.
 */
package app.ink.music

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// `LocalInRow` says we're already inside a row's content — used so a
// section reused there drops its own headline.
val LocalInRow = compositionLocalOf { false }

/**
 * Kept across recompositions at this call site; pass this same instance to every row in a list so
 * they share one open name.
 */
@Composable
fun rememberOpened(): Opened = remember { Opened() }

/** A section headline — or nothing, when inside a row. */
@Composable
fun SettingHead(text: String) {
    // Inside a row's content the row's own name already heads the section, so neither the headline
    // nor its spacer is drawn.
    if (LocalInRow.current) return
    BasicText(text, style = headline(24.sp))
    Spacer(Modifier.height(6.dp))
}

/** One setting line: the name and what it's set to, side by side; tapping
 *  the line opens it — the `why` text first, the content after. */
@Composable
fun SettingRow(
    name: String,
    said: String,
    opened: Opened,
    why: String? = null,
    content: @Composable () -> Unit,
) {
    // Rows are matched by name alone, so two rows with the same name open and close together.
    val openIt = opened.name == name
    val hover = remember { MutableInteractionSource() }
    // Hoverable and clickable share this source, so hovering the row switches the divider above it
    // from Ink.line to Ink.mid.
    val lit by hover.collectIsHoveredAsState()
    Column(Modifier.fillMaxWidth()) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(if (lit) Ink.mid else Ink.line))
        // Tapping the open row sets null and closes it; tapping any other row writes its name,
        // which closes the previous row. The lambda is rebuilt whenever openIt flips.
        val open = felt(onClick = remember(opened, openIt, name) { { opened.name = if (openIt) null else name } })
        Row(Modifier.fillMaxWidth().heightIn(min = 52.dp).hoverable(hover)
                .clickable(interactionSource = hover, indication = null, onClick = open).padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            BasicText(name, Modifier.padding(end = 16.dp), headline(18.sp))
            // The weight gives the value all the width left after the name, right-aligned, up to
            // two lines; it is dimmed while the row is open.
            BasicText(said, Modifier.weight(1f),
                pixel(13.sp, if (openIt) Ink.dim else Ink.ink).copy(textAlign = TextAlign.End), maxLines = 2)
        }
        // The row opens over 260 ms and closes faster, over 140 ms.
        AnimatedVisibility(visible = openIt,
            enter = expandVertically(tween(260, easing = Motion.expo)) +
                    fadeIn(tween(260, easing = Motion.expo)),
            exit = shrinkVertically(tween(140, easing = Motion.expo)) +
                    fadeOut(tween(140, easing = Motion.expo))) {
            Column(Modifier.fillMaxWidth().padding(bottom = 20.dp)) {
                if (why != null) {
                    BasicText(why, style = pixel(12.sp, Ink.mid))
                    Spacer(Modifier.height(10.dp))
                }
                CompositionLocalProvider(LocalInRow provides true) { content() }
            }
        }
    }
}

/** The closing line under a run of rows. */
@Composable
fun RowsEnd() {
    // Without this line, the last row would have no divider below it.
    Box(Modifier.fillMaxWidth().height(1.dp).background(Ink.line))
}

/** A set of choices in a wrapping row, each lit when picked; tapping one
 *  passes its index to `pick`. */
@Composable
fun Pick(words: List<Pair<String, Boolean>>, pick: (Int) -> Unit) {
    FlowRow {
        // Each word keeps one callback per index until pick changes; tapping the third word calls
        // pick(2).
        words.forEachIndexed { i, (w, lit) ->
            Word(w, pixel(14.sp, if (lit) Ink.ink else Ink.dim),
                Modifier.padding(end = 26.dp, bottom = 4.dp),
                8.dp, remember(pick, i) { { pick(i) } })
        }
    }
}

/**
 * Puts a small caption above a Pick, with 8 dp of space above and 4 dp below.
 */
@Composable
fun PickLabel(text: String) {
    Spacer(Modifier.height(8.dp))
    BasicText(text, style = pixel(12.sp, Ink.mid))
    Spacer(Modifier.height(4.dp))
}

/**
 * A field for a password or a token, in the look of Field: "label > ", what's typed shown as dots,
 * a line beneath; enter runs [go].
 */
@Composable
fun Secret(label: String, value: String, onValue: (String) -> Unit, go: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(bottom = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BasicText("$label > ", style = pixel(14.sp, Ink.mid))
            BasicTextField(value, onValue,
                Modifier.weight(1f).typing().onPreviewKeyEvent { k ->
                    if (k.type != KeyEventType.KeyDown || k.key != Key.Enter) return@onPreviewKeyEvent false
                    go(); true
                },
                textStyle = pixel(14.sp), singleLine = true,
                visualTransformation = PasswordVisualTransformation(), cursorBrush = SolidColor(Ink.ink))
        }
        Spacer(Modifier.height(8.dp))
        Box(Modifier.fillMaxWidth().height(1.dp).background(Ink.line))
    }
}
