/*
 * Builds, seals and takes the messages that keep paired devices in step. In one exchange the asker
 * sends ask(), the other side runs answer(), which takes the message, moves that peer's heard
 * cursors and seals a reply, and the asker passes the reply to answered(). Both take paths run the
 * same take(), and every message is sealed under the peer's key. Kept holds peers, loves and
 * sign-in state in sync.json, while Household keeps each device's latest playing state in memory.
 * sealed, unsealed, reply and replied wrap other messages in the same envelope.
 */
package app.ink.music

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Sync between paired devices, with no account or cloud. Each side seals a
 *  message for a peer with that peer's key and takes what the peer sends
 *  back: heard lines, loves, sign-ins, podcasts, lists and what's playing.
 *  [Side] is how it sees the app.
 */
object Sync {
    /**
     * The DNS-SD service type and port under which peers are reached.
     */
    const val SERVICE = "_inksync._tcp"
    const val PORT = 47823
    /**
     * Shared by every takeHeard call, so the read, dedupe and append on heard.jsonl always run
     * inside this one guard.
     */
    private val heardGuard = Guard()

    /** Sign-in kinds and the file in [Side.dir] each one is kept in.
     *  The newer copy wins in both directions. */
    val SIGNINS = mapOf(
        "server" to "server-account.json",
        "listenbrainz" to "listenbrainz.json",
        "lastfm" to "lastfm.json",
        "tuner" to "tuned.json"
    )

    /** AES-GCM with a fresh IV per message, under the peer's key. */
    fun seal(key: String, text: String): Pair<String, String> {
        // GCM must never reuse an IV under one key, so each message draws 12 new random bytes and
        // sends them beside the ciphertext, both base64.
        val iv = randomBytes(12)
        return b64(iv) to b64(gcmSeal(unb64(key), iv, text.encodeToByteArray()))
    }

    /**
     * The reverse of seal: the key, IV and data arrive base64 and the plain text comes back.
     */
    fun open(key: String, iv: String, data: String): String =
        gcmOpen(unb64(key), unb64(iv), unb64(data)).decodeToString()

    /**
     * Two lines are the same play when time and lowercased title match: at 1700 with title "Song"
     * gives "1700/song".
     */
    fun heardKey(o: JSONObject) = "${o.optLong("at")}/${o.optString("title").lowercase()}"

    /** The lines of [file] past [from], lines that came from the peer [to]
     *  left out; also how many lines the file holds. */
    fun heardFrom(file: File, from: Int, to: String): Pair<JSONArray, Int> {
        // Blank lines are dropped before counting, so the offsets kept in Peer count non-blank
        // lines only; a missing file reads as empty.
        val all = runCatching { readLines(file) }.getOrElse { emptyList() }.filter { it.isNotBlank() }
        val lines = JSONArray()
        // An offset past the end means the file got shorter than the peer thinks, so everything is
        // sent again; lines that fail to parse are skipped but still counted in the returned size.
        all.drop(if (from > all.size) 0 else from).mapNotNull { runCatching { JSONObject(it) }.getOrNull() }
            .filter { it.optString("from") != to }.forEach { lines.put(it) }
        return lines to all.size
    }

    /** Append arrived lines to [file], minus what it already holds. Each
     *  line's id (and record) is looked up against this side's library via
     *  [local] and stored as our own. Returns how many we took. */
    fun takeHeard(file: File, lines: JSONArray, from: String, local: (JSONObject) -> JSONObject?): Int = heardGuard.run {
        // Nothing arrived, so the file is not read.
        if (lines.length() == 0) return@run 0
        // Keys of every line already in the file; lines that fail to parse add nothing.
        val have = runCatching { readLines(file) }.getOrElse { emptyList() }
            .mapNotNull { runCatching { heardKey(JSONObject(it)) }.getOrNull() }
            .toHashSet()
        val add = StringBuilder()
        var n = 0
        for (i in 0 until lines.length()) {
            val line = lines.optJSONObject(i) ?: continue
            // The set also catches a play repeated within the same batch, not only one already in
            // the file.
            if (!have.add(heardKey(line))) continue
            // When this side's library has the song, its id and non-empty record replace the
            // peer's, so stored lines refer to local songs.
            local(line)?.let { own ->
                line.put("id", own.optString("id"))
                own.optString("record").takeIf { it.isNotEmpty() }?.let { line.put("record", it) }
            }
            // Tagging each line with its sender lets heardFrom hold it back from that same peer,
            // so lines are never echoed to where they came from.
            add.append(line.put("from", from).toString()).append('\n'); n++
        }
        // One append for the whole batch, and none when every line was a duplicate.
        if (n > 0) appendText(file, add.toString())
        n
    }

    /** A song as a JSON object; a missing [art] is sent empty. */
    fun song(id: String, title: String, artist: String, album: String, albumId: String,
             albumArtist: String, duration: Long, art: String?): JSONObject =
        JSONObject().put("id", id).put("title", title).put("artist", artist).put("album", album)
            .put("albumId", albumId).put("albumArtist", albumArtist).put("duration", duration)
            .put("art", art ?: "")

    /** The same song under either side's own id: the first artist and the
     *  title without bracketed parts, lowercased, letters and digits only. */
    fun songKey(title: String, artist: String): String {
        // Only the first comma-separated artist counts: "Daft Punk, Pharrell" gives "daftpunk".
        val a = artist.substringBefore(",").lowercase().filter { it.isLetterOrDigit() }
        // Bracketed parts and the space before them go first: "Get Lucky (Radio Edit)" becomes
        // "getlucky", so the key is "daftpunk/getlucky".
        val t = title.lowercase().replace(Regex("\\s*[(\\[].*?[)\\]]"), "").filter { it.isLetterOrDigit() }
        return "$a/$t"
    }

    private fun heardFile(side: Side) = File(side.dir, "heard.jsonl")

    /** Everything this side tells [peer] in one exchange. */
    fun message(side: Side, kept: Kept, peer: Peer, want: Int): JSONObject {
        // Lines are sent from the offset the peer last asked for; upto tells the peer how many
        // lines this side holds.
        val (lines, upto) = heardFrom(heardFile(side), peer.sentHeard, peer.id)
        val signed = JSONObject()
        SIGNINS.forEach { (what, name) ->
            val f = File(side.dir, name)
            val here = f.exists()
            // Signed in last time, gone now: note when it went.
            if (kept.there(what, here) && !here) kept.signed(what, nowMs())
            // Each present sign-in goes with its file time, which decides the newer copy on the
            // other side.
            if (here) runCatching {
                signed.put(what, JSONObject().put("text", readText(f)).put("at", f.lastModified()))
            }
        }
        // A null from any optional part goes as an empty string or JSON null, so the receiver's
        // opt lookups see it as absent.
        return JSONObject().put("id", kept.id()).put("name", side.name)
            .put("heard", JSONObject().put("lines", lines).put("upto", upto).put("want", want))
            .put("loves", kept.loves()).put("signed", signed)
            .put("youtube", side.youtube(peer) ?: "")
            .put("spotify", side.spotify() ?: "")
            .put("spotifySignIn", side.spotifySignIn(peer) ?: "")
            .put("wants", JSONArray(side.wants()))
            .put("intros", side.intros(peer))
            .put("podcasts", Podcasts.syncPart() ?: JSON_NULL)
            .put("lists", runCatching { side.lists() }.getOrNull() ?: JSON_NULL)
            .put("now", side.now() ?: JSON_NULL)
            .put("handed", kept.handedAt(peer.id))
    }

    /** Take in what [peer] told us in [m]. */
    fun take(side: Side, kept: Kept, peer: Peer, m: JSONObject) {
        val h = m.optJSONObject("heard")
        if (h != null) {
            // Lines are matched against this side's library through side.mine before they are
            // stored.
            if (takeHeard(heardFile(side), h.optJSONArray("lines") ?: JSONArray(), peer.id, side::mine) > 0)
                side.heardChanged()
        }
        // Read once, so each arrived love is weighed against the state from before this message.
        val mine = kept.loves()
        m.optJSONObject("loves")?.let { theirs ->
            theirs.keys().forEach { k ->
                val t = theirs.optJSONObject(k) ?: return@forEach
                // The later time wins; a love unknown here counts as time 0, so any positive time
                // from the peer is taken.
                if (t.optLong("at") > (mine.optJSONObject(k)?.optLong("at") ?: 0)) {
                    kept.putLove(k, t.optBoolean("on"), t.optLong("at"), t.optJSONObject("song") ?: JSONObject())
                    runCatching { side.loved(k, t.optBoolean("on"), t.optJSONObject("song") ?: JSONObject()) }
                }
            }
        }
        m.optJSONObject("signed")?.let { theirs ->
            SIGNINS.forEach { (what, name) ->
                val t = theirs.optJSONObject(what) ?: return@forEach
                val f = File(side.dir, name)
                val text = t.optString("text")
                val at = t.optLong("at")
                // With no file here, the time the sign-in was last seen to go stands in for its
                // age.
                val here = if (f.exists()) f.lastModified() else kept.signedAt(what)
                // A copy is taken only when non-empty, newer and different from what the file
                // holds.
                if (text.isNotEmpty() && at > here && (!f.exists() || readText(f) != text)) {
                    runCatching {
                        writeText(f, text)
                        // Setting the peer's time keeps both copies at the same age; otherwise the
                        // fresh write time would look newer and the sign-in would be sent back.
                        f.setLastModified(at)
                        kept.there(what, true)
                        side.signedIn(what)
                    }
                }
            }
        }
        m.optJSONObject("podcasts")?.let {
            // The side is told only when the podcast part reports a change; each optional part
            // runs in runCatching so one failure does not stop the rest.
            if (runCatching { Podcasts.takeSync(it) }.getOrDefault(false)) runCatching { side.podcastsChanged() }
        }
        m.optJSONObject("lists")?.let { runCatching { side.takeLists(it) } }
        m.optString("youtube").takeIf { it.isNotEmpty() }?.let { runCatching { side.takeYoutube(it) } }
        m.optString("spotify").takeIf { it.isNotEmpty() }?.let { runCatching { side.takeSpotify(it) } }
        m.optString("spotifySignIn").takeIf { it.isNotEmpty() }?.let { runCatching { side.takeSpotifySignIn(it) } }
        m.optJSONArray("wants")?.let { a ->
            runCatching { side.wanted(peer, (0 until a.length()).map(a::optString)) }
        }
        m.optJSONArray("intros")?.takeIf { it.length() > 0 }?.let { runCatching { side.introduced(it) } }
        // Called even when "now" is absent, with null, so the side learns the peer is playing
        // nothing.
        side.theirs(peer, m.optJSONObject("now"))
        val handed = m.optLong("handed")
        // A hand-off time of 0 means none; a positive one stops playback here only when it is
        // later than this side's last resume.
        if (handed > 0 && handed > side.resumedAt()) runCatching { side.stop() }
    }

    /** The sealed message this side opens an exchange with. */
    fun ask(side: Side, kept: Kept, peer: Peer): String {
        // The peer's gotHeard goes out as "want", telling the peer from which of its lines to
        // resume sending.
        val (iv, data) = seal(peer.key, message(side, kept, peer, peer.gotHeard).toString())
        return JSONObject().put("id", kept.id()).put("iv", iv).put("data", data).toString()
    }

    /** Take a peer's opening message and seal our reply; null for an unknown peer. */
    fun answer(side: Side, kept: Kept, body: String, at: String): String? {
        val o = JSONObject(body)
        // The envelope names its sender by id, and only a peer already in Kept has a key to open
        // it.
        val peer = kept.peers().firstOrNull { it.id == o.optString("id") } ?: return null
        // getString throws when the iv or data field is missing, so a broken envelope ends the
        // exchange before anything is taken.
        val m = JSONObject(open(peer.key, o.getString("iv"), o.getString("data")))
        take(side, kept, peer, m)
        val h = m.optJSONObject("heard") ?: JSONObject()
        // The asker's "want" becomes the offset for the lines sent back, and its "upto" is how
        // many of its lines this side now holds.
        val now = peer.copy(name = m.optString("name").ifEmpty { peer.name }, sentHeard = h.optInt("want"),
            gotHeard = h.optInt("upto"), seen = nowMs(), at = at)
        // Built from the updated peer, so the reply already starts at the offset the asker just
        // asked for.
        val (iv, data) = seal(peer.key, message(side, kept, now, now.gotHeard).toString())
        // Saved after the reply is built, with the new cursors and the address the message came
        // from.
        kept.put(now)
        return JSONObject().put("iv", iv).put("data", data).toString()
    }

    /** Take the reply to our [ask]. */
    fun answered(side: Side, kept: Kept, peer: Peer, body: String, at: String) {
        val o = JSONObject(body)
        val m = JSONObject(open(peer.key, o.getString("iv"), o.getString("data")))
        take(side, kept, peer, m)
        val h = m.optJSONObject("heard") ?: JSONObject()
        // The same cursor update as in answer, made from the reply's heard part.
        kept.put(peer.copy(name = m.optString("name").ifEmpty { peer.name }, gotHeard = h.optInt("upto"),
            sentHeard = h.optInt("want"), seen = nowMs(), at = at))
    }

    /**
     * The same envelope as ask but around any message; the id lets the receiver's unsealed pick
     * the key.
     */
    fun sealed(kept: Kept, peer: Peer, m: JSONObject): String {
        val (iv, data) = seal(peer.key, m.toString())
        return JSONObject().put("id", kept.id()).put("iv", iv).put("data", data).toString()
    }

    /** The sender and the opened message, or null for an unknown peer. */
    fun unsealed(kept: Kept, body: String): Pair<Peer, JSONObject>? {
        val o = JSONObject(body)
        val peer = kept.peers().firstOrNull { it.id == o.optString("id") } ?: return null
        val m = JSONObject(open(peer.key, o.getString("iv"), o.getString("data")))
        // Marks the sender as seen only after its message opened under its key.
        kept.heard(peer.id)
        return peer to m
    }

    /**
     * Like answer's reply, it carries no id, since the asker already knows whose key to use.
     */
    fun reply(peer: Peer, m: JSONObject): String {
        val (iv, data) = seal(peer.key, m.toString())
        return JSONObject().put("iv", iv).put("data", data).toString()
    }

    fun replied(peer: Peer, body: String): JSONObject {
        val o = JSONObject(body)
        return JSONObject(open(peer.key, o.getString("iv"), o.getString("data")))
    }

    /** Everything sync needs from the rest of the app: its files, its library, its player. */
    interface Side {
        /**
         * The folder that holds heard.jsonl and the files named in SIGNINS.
         */
        val dir: File
        /** This device's name, as sent to peers. */
        val name: String
        /** This side's own copy of the song in a heard line, or null. */
        fun mine(line: JSONObject): JSONObject?
        /** What's playing right now, or null when nothing is. */
        fun now(): JSONObject?
        /** A love arrived from a peer. */
        fun loved(key: String, on: Boolean, song: JSONObject)
        /** YouTube sign-in to share with a paired peer, null when signed out. */
        fun youtube(): String? = null
        /** The same, for one peer. */
        fun youtube(peer: Peer): String? = youtube()
        /**
         * take only calls this and the other take methods below with a non-empty value; by default
         * they do nothing.
         */
        fun takeYoutube(auth: String) {}
        /** The same for Spotify. */
        fun spotify(): String? = null
        fun takeSpotify(pass: String) {}
        /** What this side wants from its peers. */
        fun wants(): List<String> = emptyList()
        /** What a peer wants from this side. */
        fun wanted(peer: Peer, what: List<String>) {}
        /** Spotify web sign-in to share with one peer. */
        fun spotifySignIn(peer: Peer): String? = null
        fun takeSpotifySignIn(cookies: String) {}
        /** Intros to pass on to one peer. */
        fun intros(peer: Peer): JSONArray = JSONArray()
        fun introduced(list: JSONArray) {}
        /** Albums and playlists to share with paired peers, or null. */
        fun lists(): JSONObject? = null
        fun takeLists(part: JSONObject) {}
        /** A sign-in arrived, named by its kind (see [SIGNINS]). */
        fun signedIn(what: String)
        /** Lines arrived, so refresh. */
        fun heardChanged()
        /** Podcasts arrived. */
        fun podcastsChanged() {}
        /** What a peer is playing now, or null. */
        fun theirs(peer: Peer, now: JSONObject?)
        /** A hand-off from a peer stops this side only when it is newer than this. */
        fun resumedAt(): Long = 0
        /** A peer took over the music: stop playing here. */
        fun stop() {}
    }

    /** The devices in the household and what each is playing; kept in memory only. */
    class Household {
        private val lock = Signal()
        /**
         * Keyed by device id; a linked map keeps the order devices first reported in, and
         * replacing an entry keeps its place.
         */
        private val all = linkedMapOf<String, JSONObject>()
        /** Rises on every change; [await] waits on it. */
        @Volatile var version = 0L
            private set
        /** Called after every change. */
        @Volatile var changed: (() -> Unit)? = null

        /** One device reports itself. [now] is what it was playing when it sent. */
        fun put(id: String, name: String, now: JSONObject?) {
            lock.run {
                // Position is moved on to the sending time before the entry is stamped with this
                // side's own clock.
                val secs = now?.let(::positionWhenSent)
                all[id] = JSONObject().put("id", id).put("name", name).put("heard", nowMs())
                    .put("now", now?.let { JSONObject(it.toString()).put("position", secs) } ?: JSON_NULL)
                version++
                lock.wake()
            }
            // Listeners run outside the lock, and their failures are swallowed so a report is
            // never lost.
            runCatching { changed?.invoke() }
        }

        fun snapshot(): JSONArray = lock.run {
            // Age rather than a time is passed on, so the receiving device can rebuild it on its
            // own clock.
            val t = nowMs(); JSONArray(all.values.map { JSONObject(it.toString()).put("age", t - it.optLong("heard")) })
        }

        /** The same entries, as they are kept. */
        fun entries(): List<JSONObject> = lock.run { all.values.map { JSONObject(it.toString()) } }

        /** Fold in a snapshot passed on by another device: for each device
         *  keep whichever news is newer. */
        fun takeSnapshot(a: JSONArray) {
            lock.run {
                val t = nowMs()
                for (i in 0 until a.length()) {
                    val e = a.optJSONObject(i) ?: continue
                    val id = e.optString("id").ifEmpty { continue }
                    // Back to this device's clock: an entry 5000 ms old taken at 100000 counts as
                    // heard at 95000; a missing age counts as heard just now.
                    val heard = t - e.optLong("age")
                    // A tie goes to the incoming entry; entries without an id were skipped above.
                    if ((all[id]?.optLong("heard") ?: 0) <= heard)
                        all[id] = JSONObject().put("id", id).put("name", e.optString("name"))
                            .put("heard", heard).put("now", e.opt("now") ?: JSON_NULL)
                }
                // The version rises even when no entry was replaced, which wakes every waiter.
                version++
                lock.wake()
            }
            runCatching { changed?.invoke() }
        }

        /** Wait until [version] moves past [since] or [ms] passes. Returns the version. */
        fun await(since: Long, ms: Long): Long = lock.run {
            val end = nowMs() + ms
            // Loops until the version moves past since or the deadline passes; with ms at 0 or
            // less it returns at once.
            while (version <= since && nowMs() < end) lock.await(end - nowMs())
            version
        }
    }

    /** Peers, loves and sign-in state in sync.json under [dir]; writes go through Keep. */
    class Kept(private val dir: File) {
        private val guard = Guard()
        private val file get() = File(dir, "sync.json")

        /**
         * A missing or unreadable file reads as an empty object, so every getter falls back to its
         * default.
         */
        fun read(): JSONObject = guard.run { runCatching { JSONObject(readText(file)) }.getOrDefault(JSONObject()) }

        private fun write(o: JSONObject) = guard.run { Keep.write(file, o.toString()) }

        fun id(): String {
            val existing = read().optString("id")
            if (existing.isNotEmpty()) return existing
            // Made once from nine random bytes and stored, so the id stays the same from then on.
            val made = b64url(randomBytes(9))
            write(read().put("id", made))
            return made
        }

        fun peers(): List<Peer> {
            val a = read().optJSONArray("peers") ?: return emptyList()
            return (0 until a.length()).map { a.getJSONObject(it) }.map {
                // getString throws when a stored peer lacks its id or key.
                Peer(it.getString("id"), it.optString("name"), it.getString("key"),
                    it.optInt("gotHeard"), it.optInt("sentHeard"), it.optLong("seen"), it.optString("at"),
                    it.optBoolean("hub"))
            }
        }

        fun put(p: Peer) = guard.run {
            val o = read()
            // Replaces any peer with the same id, so a peer is never listed twice; the updated one
            // moves to the end.
            val all = peers().filter { it.id != p.id } + p
            write(o.put("peers", JSONArray(all.map {
                JSONObject().put("id", it.id).put("name", it.name).put("key", it.key)
                    .put("gotHeard", it.gotHeard).put("sentHeard", it.sentHeard)
                    .put("seen", it.seen).put("at", it.at).put("hub", it.hub)
            })))
        }

        /** Mark a peer as seen, at most one write a minute per peer. */
        fun heard(id: String) = guard.run {
            val p = peers().firstOrNull { it.id == id } ?: return@run
            // Writes only when the last stored sighting is more than 60000 ms old.
            val t = nowMs(); if (t - p.seen > 60_000) put(p.copy(seen = t))
        }

        /** Unpair a peer: its key is dropped. */
        fun forget(id: String) = guard.run {
            val o = read()
            val all = peers().filter { it.id != id }
            write(o.put("peers", JSONArray(all.map {
                JSONObject().put("id", it.id).put("name", it.name).put("key", it.key)
                    .put("gotHeard", it.gotHeard).put("sentHeard", it.sentHeard)
                    .put("seen", it.seen).put("at", it.at).put("hub", it.hub)
            })))
        }

        fun loves(): JSONObject = read().optJSONObject("loves") ?: JSONObject()

        fun putLove(key: String, on: Boolean, at: Long, song: JSONObject) = guard.run {
            val o = read()
            val l = o.optJSONObject("loves") ?: JSONObject()
            l.put(key, JSONObject().put("on", on).put("at", at).put("song", song))
            write(o.put("loves", l))
        }

        /** A shared key for a pair of peers, made once per pair. */
        fun introKey(a: String, b: String): String = guard.run {
            // Sorted, so either order of the two ids names one entry, such as "x|y", and both get
            // the same 32-byte key.
            val who = listOf(a, b).sorted().joinToString("|")
            val o = read()
            val keys = o.optJSONObject("intros") ?: JSONObject()
            keys.optString(who).takeIf { it.isNotEmpty() }?.let { return@run it }
            val made = b64(randomBytes(32))
            write(o.put("intros", keys.put(who, made)))
            made
        }

        /** When the music was last handed to [peer]; sent along so the peer
         *  can weigh it against [Side.resumedAt]. */
        fun handedAt(peer: String): Long = read().optJSONObject("handed")?.optLong(peer) ?: 0

        fun handed(peer: String, at: Long) = guard.run {
            val o = read()
            val h = o.optJSONObject("handed") ?: JSONObject()
            write(o.put("handed", h.put(peer, at)))
        }

        /** When each sign-in was last seen to go away, so an older copy from
         *  a peer doesn't bring it back. */
        fun signedAt(what: String): Long = read().optJSONObject("signed")?.optLong(what) ?: 0

        fun signed(what: String, at: Long) = guard.run {
            val o = read()
            val s = o.optJSONObject("signed") ?: JSONObject()
            write(o.put("signed", s.put(what, at)))
        }

        /** Records whether a sign-in is here now; returns whether it was last time. */
        fun there(what: String, here: Boolean): Boolean = guard.run {
            val o = read()
            val t = o.optJSONObject("there") ?: JSONObject()
            val was = t.optBoolean(what)
            // Writes only on a change of state, so a steady sign-in costs no write per exchange.
            if (was != here) write(o.put("there", t.put(what, here)))
            was
        }
    }

    /** One paired device: the key and how far each side has heard. */
    data class Peer(val id: String, val name: String, val key: String, val gotHeard: Int = 0,
                    val sentHeard: Int = 0, val seen: Long = 0, val at: String = "", val hub: Boolean = false)

    /** What's playing right now, with the time the position was read. */
    fun nowOf(queue: JSONArray, index: Int, position: Long, playing: Boolean, device: String, changed: Long)
        = JSONObject().put("queue", queue).put("index", index).put("position", position)
            .put("positionAt", nowMs()).put("playing", playing).put("at", changed).put("device", device)

    /** The position when [now] was sent: while playing it moves on by the
     *  gap between reading and sending, at most a minute. */
    fun positionWhenSent(now: JSONObject): Long {
        /**
         * A missing "sent" or "positionAt" reads as 0, which leaves the position as it was read.
         */
        val p = now.optLong("position")
        val sent = now.optLong("sent"); val seen = now.optLong("positionAt")
        /**
         * Example: position 30000, read at 1000, sent at 4000 gives 33000; a negative gap counts
         * as 0.
         */
        return if (now.optBoolean("playing") && sent > 0 && seen > 0)
            p + (sent - seen).coerceIn(0, 60_000) else p
    }

    /** Where a device's playback is now: while playing, its position moves on
     *  by the time since it was heard (at most six hours), and never past
     *  [length] when that is known. */
    fun positionNow(entry: JSONObject, length: Long = 0): Long {
        val now = entry.optJSONObject("now") ?: return 0
        val p = now.optLong("position")
        if (!now.optBoolean("playing")) return p
        // Example: position 10000, heard 5000 ms ago and length 12000 gives 12000; an entry with
        // no "now" gives 0.
        val walked = (nowMs() - entry.optLong("heard")).coerceIn(0, 6 * 3600_000L)
        // A length of 0 means unknown, so the position is not capped.
        return if (length > 0) minOf(length, p + walked) else p + walked
    }
}
