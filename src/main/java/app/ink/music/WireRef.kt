/*
 * Turns a Song into its wire JSON form through SyncHub.wire.
 */
package app.ink.music

import org.json.JSONObject

class WireRef : (Song) -> JSONObject {
    override fun invoke(song: Song): JSONObject = SyncHub.wire(song)
}
