/*
 * Copies properties from the classpath resource into fields of LastFm, Tours, Setlists,
 * ListenBrainz and this object, so those fields hold their values only after start runs. A failed
 * load is caught and treated like an absent resource.
 */
package app.ink.music

import java.util.Properties

// reads service keys and build info from /keys.properties on the classpath;
// anything missing is left empty.
object Keys {
    fun start() {
        val p = Properties()
        runCatching { Keys::class.java.getResourceAsStream("/keys.properties")?.use(p::load) }
        LastFm.key = p.getProperty("lastfmKey") ?: ""
        LastFm.secret = p.getProperty("lastfmSecret") ?: ""
        Tours.ticketmasterKey = p.getProperty("ticketmasterKey") ?: ""
        Setlists.key = p.getProperty("setlistKey") ?: ""
        Discord.client = p.getProperty("discordClient") ?: ""
        ListenBrainz.version = p.getProperty("version") ?: ""
        build = p.getProperty("build") ?: ""
        version = p.getProperty("version") ?: ""
    }

    var version = ""
    var build = ""
}
