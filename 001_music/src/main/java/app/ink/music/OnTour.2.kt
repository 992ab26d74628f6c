/*
 * shows a shelf of upcoming concerts near the listener's chosen city, along with a city picker and
 * the card drawn for each show. OnTourShelf reads the place and show lists from OnTour's state
 * flows and filters the shows with OnTour.near. If no place is set, or the user asks to change
 * city, it shows CityPicker instead. A picked city goes back through OnTour.choose. When nothing
 * is near, the shelf draws nothing at all.
 */
package app.ink.music

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun OnTourShelf() {
    // keyed on Unit, so freshen starts once when the shelf enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { OnTour.freshen() }
    val place by OnTour.place.collectAsState()
    val shows by OnTour.shows.collectAsState()
    // lets the picker replace the shelf even after a place is set; the picker's callback clears
    // it.
    var choosing by remember { mutableStateOf(false) }
    // local copy so the null check smart-casts; a delegated property can't be smart-cast.
    val p = place
    if (p == null || choosing) {
        // no city yet: ask for one only when shows can be found (a ticketmaster key or a spotify sign-in)
        if (Tours.ticketmasterKey.isNotBlank() || SpotifyHanded.handedAt != 0L)
            Column { Section("ON TOUR NEAR YOU", "your artists' shows. your city?"); CityPicker { choosing = false } }
        return
    }
    // the filter reruns only when the show list or the place changes.
    val near = remember(shows, p) { OnTour.near(shows, p) }
    if (near.isEmpty()) return // nothing near: no shelf at all
    // keeps the part before the first comma, so "Austin, TX" shows as "austin".
    val city = p.name.substringBefore(",").lowercase()
    Column {
        Section("ON TOUR NEAR YOU", "your artists, around $city") {
            Word("change city", pixel(12.sp, Ink.mid), trailing = 8.dp) { choosing = true }
        }
        Shelf(near.size, 190.dp, Modifier, 16.dp) { each ->
            items(near, key = { it.artist + it.day + it.city }) { show -> TourStub(show, Modifier.width(each)) {} }
        }
    }
}

// typed city is looked up once typing has paused for a moment
@Composable
fun CityPicker(onChosen: () -> Unit = {}) {
    val scope = rememberCoroutineScope()
    var typed by remember { mutableStateOf("") }
    // keyed on typed, so each keystroke cancels the pending delay and restarts it; the lookup runs
    // only once typing has been still for 350 ms.
    val found by produceState(emptyList<Tours.Place>(), typed) {
        delay(350); value = withContext(Dispatchers.IO) { cityPickerFound(typed) }
    }
    Column(Modifier.width(420.dp)) {
        Field("city", typed, { typed = it }, "your city", trailing = {})
        found.forEach { c ->
            Word(c.name.lowercase(), pixel(14.sp), Modifier.padding(bottom = 6.dp), 6.dp) {
                // clearing typed restarts the lookup above with an empty query; onChosen lets the
                // caller hide the picker.
                OnTour.choose(c); typed = ""; onChosen()
                scope.launch { cityPickerChosen() }
            }
        }
    }
}

// one show: day big, artist big, venue and city beneath.
@Composable
private fun TourStub(s: Tours.Show, modifier: Modifier, onClick: () -> Unit) {
    // a day that fails to parse gives null; the card then leaves the weekday blank and shows the
    // raw day string.
    val date = remember(s.day) { runCatching { LocalDate.parse(s.day) }.getOrNull() }
    // width over height is 0.82, so cards come out slightly taller than wide; indication is null,
    // so a tap draws no ripple.
    Column(modifier.aspectRatio(0.82f).border(1.dp, Ink.line).clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = felt(onClick = onClick)).padding(14.dp)) {
        BasicText(date?.dayOfWeek?.getDisplayName(java.time.format.TextStyle.FULL, Locale.ENGLISH)?.lowercase() ?: "", style = pixel(12.sp, Ink.mid))
        BasicText(date?.let { DateTimeFormatter.ofPattern("MMM d", Locale.ENGLISH).format(it).uppercase() } ?: s.day, style = headline(30.sp), maxLines = 1)
        Spacer(Modifier.height(10.dp))
        BasicText(s.artist.uppercase(), style = headline(16.sp).copy(lineHeight = 18.sp), maxLines = 2, overflow = TextOverflow.Ellipsis)
        // takes up all spare height, pushing venue, city and "tickets" to the bottom of the card.
        Spacer(Modifier.weight(1f))
        BasicText(s.venue.lowercase(), style = pixel(12.sp), maxLines = 2, overflow = TextOverflow.Ellipsis)
        BasicText(s.city.lowercase(), style = pixel(12.sp, Ink.mid), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(6.dp))
        BasicText("tickets", style = pixel(12.sp, Ink.mid))
    }
}
