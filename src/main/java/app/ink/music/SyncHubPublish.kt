/*
 * Builds the current playback snapshot, stores it in the household record under this device's id,
 * and posts it sealed to each peer hub.
 */
package app.ink.music

import org.json.JSONObject

internal suspend fun SyncHub.publishSnapshot() {
    // A hand-off is only passed along while it is less than thirty seconds old.
    val passing = handTo?.takeIf { System.currentTimeMillis() - it.second < 30_000L }
    // With no current state the snapshot is null, and peers receive JSON null.
    val snapshot = side.now()?.let {
        Sync.nowOf(it.getJSONArray("queue"), it.optInt("index"), Player.position.value, it.optBoolean("playing"), "", playedAt)
            .put("sent", System.currentTimeMillis())
            .put("length", Player.now.value?.duration ?: 0L)
            .also { s -> passing?.let { (where, at) -> s.put("handTo", where).put("handAt", at) } }
    }
    household.put(kept.id(), TubeAccount.getName(), snapshot)
    // Only hub peers whose address contains a colon, as in host:port, are contacted.
    val others = kept.peers().filter { it.hub && ':' in it.at }
    others.forEach { peer ->
        post(peer.at, "/now", Sync.sealed(kept, peer, JSONObject().put("now", snapshot ?: JSONObject.NULL)))
    }
}
