/*
 * Produce-state body that loads an artist's social links on the IO dispatcher from a cache folder,
 * then publishes them as the state value.
 */
package app.ink.music

import androidx.compose.runtime.ProduceStateScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<List<Socials.Link>>.produceSocials(
    ready: Boolean,
    name: String,
    titles: List<String>
) {
    // Until ready is true nothing loads and the state keeps its initial value.
    if (ready) {
        val io = Dispatchers.IO
        val o = withContext(io) {
            Socials.of(File(Home.cache, "socials"), name, titles)
        }
        value = o
    }
}
