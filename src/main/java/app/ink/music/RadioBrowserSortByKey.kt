/*
 * Comparator ordering JSON objects by descending optInt of sortKey; objects missing the key count
 * as 0.
 */
package app.ink.music

import org.json.JSONObject

/** Sorts descending by the integer value at [sortKey]. */
private class RadioBrowserSortByKey(private val sortKey: String) : Comparator<JSONObject> {

    override fun compare(a: JSONObject, b: JSONObject): Int =
        compareValues(b.optInt(sortKey), a.optInt(sortKey))
}
