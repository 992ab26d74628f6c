/*
 * The bar that rises while songs are picked (ctrl or shift + click): what can be done with all of
 * them at once. Every choice but "add to a list" lets the picks go; the list page lets them go
 * once they're added.
 */
package app.ink.music

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PickBar() {
    val picked by Picking.picked.collectAsState()
    Row(
        Modifier.background(Ink.black).border(1.dp, Ink.line).padding(horizontal = 22.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(22.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicText("${picked.size} picked", style = pixel(13.sp, Ink.mid))
        Word("play", pixel(13.sp), Modifier, 6.dp) { Player.play(picked); Picking.clear() }
        Word("play next", pixel(13.sp), Modifier, 6.dp) { picked.reversed().forEach { Player.playNext(it) }; Picking.clear() }
        Word("add to queue", pixel(13.sp), Modifier, 6.dp) { picked.forEach { Player.add(it) }; Picking.clear() }
        Word("add to a list", pixel(13.sp), Modifier, 6.dp) { Nav.open(Page.AddToMany(picked)) }
        // on one of your lists, the picked songs can be taken out of it
        (Nav.pages.lastOrNull() as? Page.List)?.id?.takeIf { it.startsWith(HereLists.PREFIX) }?.let { id ->
            Word("take out of the list", pixel(13.sp), Modifier, 6.dp) { RemoveHereMany(id)(picked); Picking.clear() }
        }
        Word("let go", pixel(13.sp, Ink.dim), Modifier, 6.dp) { Picking.clear() }
    }
}
