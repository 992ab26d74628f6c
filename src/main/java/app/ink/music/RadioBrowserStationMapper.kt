/*
 * Function object mapping each JSON object to a RadioBrowser.Station through receiver.station.
 */
package app.ink.music

import org.json.JSONObject

private class RadioBrowserStationMapper(private val receiver: RadioBrowser) : (JSONObject) -> RadioBrowser.Station {

    override fun invoke(p0: JSONObject): RadioBrowser.Station = receiver.station(p0)
}
