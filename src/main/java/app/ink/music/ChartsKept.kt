/*
 * Keeps the chosen chart place and each chart's last look in charts.json, loaded once when the
 * object is first used. moves() is the main entry point: it asks Charts for an updated look,
 * stores and saves it only when the look changed, then returns Charts.moves for the songs. Both
 * moves() and save() lock the object.
 */
package app.ink.music

import java.io.File
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

object ChartsKept {
    private val file get() = File(Home.dir, "charts.json")
    /**
     * A missing or unreadable file yields an empty object, so every field below falls back to its
     * default.
     */
    private val root = runCatching { JSONObject(file.readText()) }.getOrElse { JSONObject() }
    /**
     * A stored place is used first; otherwise the device country, uppercased, is used if
     * Charts.PLACES lists it, and anything else becomes "ZZ".
     */
    val place = MutableStateFlow(root.optString("place").ifEmpty {
        val c = Locale.getDefault().country.uppercase()
        if (Charts.PLACES.any { it.first == c }) c else "ZZ"
    })
    private val looks = HashMap<String, Charts.Looks>()
    init {
        val l = root.optJSONObject("looks") ?: JSONObject()
        for (k in l.keys()) { val o = l.getJSONObject(k)
            // A look without "before" keeps null, a missing "at" reads as 0 and missing "ids"
            // become an empty list.
            looks[k] = Charts.Looks(o.optJSONArray("before")?.let { a -> (0 until a.length()).map { a.getString(it) } },
                o.optLong("at"),
                o.optJSONArray("ids")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()) }
    }
    fun place(code: String) { place.value = code; save() }
    /** Moves for this chart's songs; the chart's look is updated and saved when it changes. */
    @Synchronized fun moves(chart: String, songs: List<Song>): List<String> {
        val ids = songs.map { it.id }
        val l = Charts.look(looks[chart], ids)
        // Disk is written only when the look differs, so repeated calls with unchanged songs cost
        // nothing.
        if (l != looks[chart]) { looks[chart] = l; save() }
        return Charts.moves(l.before, ids)
    }
    @Synchronized private fun save(): Result<Unit> = runCatching {
        val l = JSONObject()
        for ((k, v) in looks) l.put(k, JSONObject().put("at", v.at).put("ids", org.json.JSONArray(v.ids)).apply {
            v.before?.let { put("before", org.json.JSONArray(it)) }
        })
        Home.write(file, JSONObject().put("place", place.value).put("looks", l).toString())
    }
}
