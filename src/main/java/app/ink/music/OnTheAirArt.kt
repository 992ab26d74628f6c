/*
 * Supplies a Compose produced-state holder with art for an aired curation.
 */
package app.ink.music

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads the art on the IO dispatcher only while no value has been produced yet.
internal suspend fun ProduceStateScope<String?>.produceOnTheAirArt(aired: Curation.Aired) {
    // A non-null value is kept, so later calls skip the load.
    if (value == null) {
        value = withContext(Dispatchers.IO) {
            coverArt(aired)
        }
    }
}
