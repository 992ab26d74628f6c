package app.ink.music

import org.json.JSONObject

/** Sends a sealed steering command to the peer's "/do" endpoint. */
internal fun steerCommand(p: Sync.Peer, what: String) = SyncHub.post(p.at, "/do", Sync.sealed(SyncHub.kept, p, JSONObject().put("do", what)))
