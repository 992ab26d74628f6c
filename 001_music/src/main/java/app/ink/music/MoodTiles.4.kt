/*
 * Renders a festival's detail screen. It looks up the festival by name, then splits its artists
 * into headliners and the remaining bill. Listening history is collected as state, so the "you
 * play" line and both lineup sections update when that history changes. One scroll state drives
 * both feather and verticalScroll, so both see the same position.
 */
package app.ink.music

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun FestivalPage(name: String, open: (Page) -> Unit, onClose: () -> Unit) {
    // The lookup reruns only when name changes. If no festival has that name, Close is shown and
    // the function returns early, so nothing below runs without a festival.
    val f = remember(name) { Fests.all.firstOrNull { it.name == name } } ?: run { Close(onClose); return }
    val scope = rememberCoroutineScope()
    val said = remember { mutableStateOf<String?>(null) }
    val heard = Listened.now.collectAsState()
    // This is keyed on both f and heard.value, so the filter reruns when listening data changes.
    // An artist counts only when most returns a value above zero for "a:" plus the lowercased
    // name, and null is treated as 0.0.
    val yours = remember(f, heard.value) {
        // Artists on the bill that show up in your listening.
        f.artists.filter { (heard.value.most("a:" + it.lowercase()) ?: 0.0) > 0.0 }
    }
    // The headliner count is every artist when there are three or fewer, three when there are nine
    // or more, and two otherwise. For example, five artists give two headliners and a bill of
    // three.
    val heads = f.artists.take(if (f.artists.size <= 3) f.artists.size else if (f.artists.size >= 9) 3 else 2)
    val bill = f.artists.drop(heads.size)
    var over = remember { mutableStateOf<String?>(null) }
    val scroll = rememberScrollState()
    Column(Modifier.fillMaxSize()) {
        Close(onClose)
        Column(
            Modifier.fillMaxSize().feather(scroll).verticalScroll(scroll)
                .padding(start = SIDE, top = 6.dp, end = SIDE, bottom = 56.dp)
        ) {
            BoxWithConstraints(Modifier.fillMaxWidth()) { festivalPageHeadline(f = f, scope = scope, said = said) }

            if (yours.isNotEmpty()) {
                Spacer(Modifier.height(18.dp))
                val n = yours.size
                // "every one of them" appears only when every artist matched. At most five names
                // are listed, so seven matches show five names followed by " and more".
                BasicText(("you play ${if (n == f.artists.size) "every one of them" else "$n of them"}: " +
                    yours.take(5).joinToString(", ") + (if (n > 5) " and more" else "")).lowercase(), style = pixel(14.sp))
            }

            Spacer(Modifier.height(40.dp))
            Box(Modifier.fillMaxWidth().height(1.dp).background(Ink.line))
            Spacer(Modifier.height(28.dp))
            // Headliners.
            BoxWithConstraints(Modifier.fillMaxWidth()) { festivalPageLineup(heads = heads, yours = yours, open = open) }
            // The rest of the lineup.
            if (bill.isNotEmpty()) {
                // This section is skipped when every artist is a headliner, which happens with
                // three or fewer artists.
                Spacer(Modifier.height(48.dp))
                BasicText("THE BILL", style = headline(18.sp, Ink.mid))
                Spacer(Modifier.height(16.dp))
                BoxWithConstraints(Modifier.fillMaxWidth()) { festivalPageBillList(bill = bill, open = open, yours = yours, over = over) }
            }
        }
    }
}
