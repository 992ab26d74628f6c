/*
 * Loads and stores the look settings as one JSON object. start() sets the cover cache directory
 * and starts the helpers, then launches a background collector that runs a catch-up on each
 * non-null pass. After that it reads the file and pushes each stored value into its holder through
 * put calls; Looks.put, for one, does not save again. save() builds a fresh object from the same
 * holders' current values and overwrites the file, and Looks.set calls it after every change.
 */
package app.ink.music

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

// The look settings are kept in look.json: read at start, written by save().

object LookFile {
    private fun getFile() = File(Home.dir, "look.json")

    fun start() {
        MotionCover.dir = Home.cache
        SpotifyHanded.start()
        Finds.start()
        DesktopMix.start()
        CoroutineScope(Dispatchers.IO).launch {
            // Each non-null pass triggers a catch-up; its failures are ignored.
            SpotifyHanded.pass.collect { saved ->
                if (saved != null) runCatching { InStep.catchUp() }
            }
        }
        // If the file is missing or cannot be parsed, return here and leave every holder at its
        // own default; the helpers above have already started.
        val o = runCatching { JSONObject(getFile().readText()) }.getOrNull() ?: return
        // A missing or unknown name matches no entry and falls back to PLAIN.
        Looks.put(Look.entries.firstOrNull { it.name == o.optString("behind") }
            ?: Look.PLAIN)
        // An absent boolean key takes the default given here. A cover name that matches no
        // coverLooks entry passes null, which save() writes back as AS_IS.
        Moving.put(
            o.optBoolean("moving", true),
            Moving.coverLooks.firstOrNull { it.name == o.optString("cover") },
            o.optBoolean("canvas", true),
            o.optBoolean("artistVideo", true),
            o.optBoolean("artistDither", true),
            o.optBoolean("artistGrain", false),
            o.optBoolean("artistXray", false))
        Marquees.put(o.optBoolean("marquee", true))
        CoverPrint.put(Print.entries.firstOrNull { it.name == o.optString("print") }
            ?: Print.TILES)
        Moving.putArtistExtra(o.optString("artistExtra"))
        ListCovers.put(o.optBoolean("listCovers", false))
        ListsGrid.put(o.optBoolean("listsGrid", false))
        Ink.paper = o.optBoolean("paper", false)
    }

    /** Best effort: a failed write is ignored. */
    fun save() { runCatching {
        getFile().writeText(JSONObject()
            .put("behind", Looks.on.value.name)
            .put("moving", Moving.on.value)
            .put("cover", Moving.cover.value?.name ?: "AS_IS")
            .put("canvas", Moving.canvasOn.value)
            .put("artistVideo", Moving.artistVideo.value)
            .put("artistDither", Moving.artistDither.value)
            .put("artistGrain", Moving.artistGrain.value)
            .put("artistXray", Moving.artistXray.value)
            .put("artistExtra", Moving.artistExtra.value)
            .put("marquee", Marquees.on.value)
            .put("listCovers", ListCovers.on.value)
            .put("listsGrid", ListsGrid.on.value)
            .put("print", CoverPrint.on.value.name)
            .put("paper", Ink.paper)
            .toString())
    } }
}
