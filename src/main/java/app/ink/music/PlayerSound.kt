package app.ink.music

import org.json.JSONObject

// Save the sound settings to their own file; a failed write is ignored.
internal suspend fun sound(to: Player.Sound) { runCatching { Home.write(Player.soundFile, JSONObject().put("device", to.device)
    .put("exclusive", to.exclusive).put("even", to.even).put("measured", to.measured).put("target", to.target).toString()) } }
