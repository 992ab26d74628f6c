/*
 * Turns a Song into JSON and back so it can round-trip through stored files. songOf throws
 * JSONException when any field from id through year is absent. A null art is written as an empty
 * string, which songOf turns back into null.
 */
package app.ink.music

import org.json.JSONObject

// song to and from json; optional fields fall back to defaults when missing.
fun Song.json(): JSONObject = JSONObject().put("id", id).put("path", path).put("title", title)
    .put("artist", artist).put("album", album).put("albumId", albumId).put("albumArtist", albumArtist)
    .put("duration", duration).put("disc", disc).put("track", track).put("year", year).put("bits", bits)
    .put("rate", rate).put("format", format).put("modified", modified).put("art", art ?: "")
fun songOf(o: JSONObject) = Song(o.getString("id"), o.getString("path"), o.getString("title"), o.getString("artist"),
    o.getString("album"), o.getString("albumId"), o.getString("albumArtist"), o.getLong("duration"),
    o.getInt("disc"), o.getInt("track"), o.getInt("year"), o.optInt("bits"), o.optInt("rate"),
    o.optString("format"), o.optLong("modified"), o.optString("art").ifEmpty { null })
