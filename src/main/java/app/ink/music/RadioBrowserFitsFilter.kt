/*
 * Function object that passes each JSON object to receiver.fits, for use as a predicate.
 */
package app.ink.music

import org.json.JSONObject

private class RadioBrowserFitsFilter(private val receiver: RadioBrowser) : (JSONObject) -> Boolean {

    override fun invoke(p0: JSONObject): Boolean = receiver.fits(p0)
}
