/*
 * Turns a wire JSON object into a Song through SyncHub.resolve.
 */
package app.ink.music

import org.json.JSONObject

class AnswerResolver : (JSONObject) -> Song? {
    override fun invoke(wire: JSONObject): Song? = SyncHub.resolve(wire)
}
