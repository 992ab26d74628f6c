/*
 * Loads cached cover accents from colours.json in the background, and fill works out any missing
 * ones on the IO pool from each album's first song. Results are published through known and
 * written back every 24 new albums and again at the end. place() turns a stored triple into a sort
 * key. fill starts from whatever known holds, so it relies on start's load having finished.
 */
package app.ink.music

import androidx.compose.ui.graphics.Color
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Each album's cover accent as hue, saturation and value, kept on disk and used to sort albums by colour. */
object Colours {
    internal val _known = MutableStateFlow<Map<String, FloatArray>>(emptyMap())
    val known: StateFlow<Map<String, FloatArray>> = _known
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val file = File(Home.dir, "colours.json")
    /**
     * Keeps a second fill from starting while one is running; it is cleared only when a run
     * completes.
     */
    @Volatile private var filling = false

    fun start() {
        // A missing or malformed file leaves the map empty.
        scope.launch { _known.value = runCatching {
            val o = JSONObject(file.readText())
            o.keys().asSequence().associateWith { k -> o.getJSONArray(k).let { f -> FloatArray(3) { i -> f.getDouble(i).toFloat() } } }
        }.getOrElse { emptyMap() } }
    }

    fun fill(albums: List<Album>) {
        if (filling) return
        filling = true
        scope.launch {
            // The working map is a copy, and each publish makes another copy, so snapshots already
            // handed out are never changed.
            val have = HashMap(_known.value)
            var n = 0
            for (a in albums) {
                // Albums already present, including ones marked as having no accent, are skipped,
                // so each cover is read only once.
                if (have.containsKey(a.id)) continue
                // An album with no songs gets no entry and is tried again on the next fill.
                val s = a.songs.firstOrNull() ?: continue
                // A value below zero marks an album whose cover gave no accent.
                have[a.id] = Covers.accentOf(s)?.let { hsv(it) } ?: floatArrayOf(0f, 0f, -1f)
                // Publishing and saving in batches lets progress show and survive an interrupted
                // run.
                if (++n % 24 == 0) { _known.value = HashMap(have); keep(have) }
            }
            _known.value = HashMap(have); keep(have)
            filling = false
        }
    }

    private fun keep(m: Map<String, FloatArray>): Result<Unit> = runCatching {
        val o = JSONObject(); for ((k, v) in m) o.put(k, org.json.JSONArray(v.map { it.toDouble() }))
        Home.write(file, o.toString())
    }

    /** Sort key for an album's colour: greys (low saturation or very dark) get their value, 0..1;
     *  other colours get 1000 plus 360 minus the hue. Null when there is no colour. */
    fun place(hsv: FloatArray?): Double? {
        if (hsv == null || hsv[2] < 0f) return null
        // For example, (200, 0.5, 0.8) is not grey and gives 1160, while (0, 0.1, 0.6) gives 0.6,
        // so greys sort before colours and higher hues come first.
        val grey = hsv[1] < 0.18f || hsv[2] < 0.12f
        return if (grey) hsv[2].toDouble() else 1000.0 + (360.0 - hsv[0])
    }

    /** Hue in degrees (0..360), saturation and value, 0..1. */
    private fun hsv(c: Color): FloatArray {
        val mx = maxOf(c.red, c.green, c.blue); val mn = minOf(c.red, c.green, c.blue); val d = mx - mn
        val h = when {
            d == 0f -> 0f
            // Kotlin's % keeps the sign, so pure red with some blue gives a negative hue: red 1,
            // green 0, blue 0.5 gives -30, which becomes 330 below.
            mx == c.red -> 60f * (((c.green - c.blue) / d) % 6f)
            mx == c.green -> 60f * (((c.blue - c.red) / d) + 2f)
            else -> 60f * (((c.red - c.green) / d) + 4f)
        }
        // Saturation is set to 0 for black, which avoids a division by zero.
        return floatArrayOf(if (h < 0) h + 360f else h, if (mx == 0f) 0f else d / mx, mx)
    }
}
