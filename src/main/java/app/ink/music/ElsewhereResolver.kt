/*
 * Maps a wire JSON object to a Song through SyncHub.resolve.
 */
package app.ink.music

import org.json.JSONObject

class ElsewhereResolver : (JSONObject) -> Song? {
    override fun invoke(wire: JSONObject): Song? = SyncHub.resolve(wire)
}
