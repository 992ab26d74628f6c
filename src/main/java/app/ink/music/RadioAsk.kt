/*
 * Two shared flows carry the request; look writes the query before bumping the counter and
 * navigating.
 */
package app.ink.music

import kotlinx.coroutines.flow.MutableStateFlow

// lets another screen hand a query to the radio screen and open it;
// asked counts the requests so the same query can be asked again
object RadioAsk {
    val query = MutableStateFlow("")
    val asked = MutableStateFlow(0)
    fun look(q: String) { query.value = q; asked.value++; Nav.go("radio") }
}
