/*
 * The on-tour row: the city your artists' shows are found around (OnTour's place), chosen with
 * the city picker or forgotten, and a look for shows now rather than at the day's look. Shows
 * are found through Tours, which needs a Ticketmaster key or a Spotify sign-in.
 */
package app.ink.music

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Where your artists' shows are looked for. */
@Composable
fun TourSetting() {
    // The kept city is read from disk on first use.
    LaunchedEffect(Unit) { OnTour.start() }
    val scope = rememberCoroutineScope()
    val place by OnTour.place.collectAsState()
    val shows by OnTour.shows.collectAsState()
    val reading by OnTour.reading.collectAsState()
    var choosing by remember { mutableStateOf(false) }
    SettingHead("ON TOUR")
    BasicText("your artists' shows near your city, on the listen page", style = pixel(12.sp, Ink.mid))
    Spacer(Modifier.height(12.dp))
    if (!OnTour.askable()) BasicText("shows are found with a ticketmaster key or your spotify: sign in to spotify first", Modifier.padding(bottom = 8.dp), pixel(12.sp, Ink.ink))
    val p = place
    BasicText(p?.name?.lowercase() ?: "no city yet", style = pixel(14.sp))
    if (p != null) BasicText(if (reading) "looking" else "${OnTour.near(shows, p).size} shows near it", style = pixel(12.sp, Ink.mid))
    Row(Modifier.padding(top = 10.dp)) {
        Word(if (p == null) "choose a city" else "change city", pixel(14.sp, Ink.mid), Modifier.padding(end = 26.dp), 8.dp) { choosing = !choosing }
        if (p != null) {
            Word("look now", pixel(14.sp, Ink.mid), Modifier.padding(end = 26.dp), 8.dp) { scope.launch { OnTour.freshen(now = true) } }
            Word("forget it", pixel(14.sp, Ink.mid), Modifier, 8.dp) { OnTour.choose(null) }
        }
    }
    if (choosing) CityPicker { choosing = false }
}
