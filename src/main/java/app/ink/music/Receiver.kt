/*
 * Reads the current playback and sound-processing state from a networked speaker or receiver and
 * turns it into labelled lines for display. read picks one handler per device, by kind first and
 * then by maker name, and runs it on the IO dispatcher. Each handler speaks its device's own
 * protocol: telnet, ISCP over TCP, UPnP SOAP, HTTP XML or JSON. It fills a Said with label/value
 * lines, the settings that colour the sound, the mode name and the formats taken. Every handler
 * works on its own with no shared state; failures either drop a single line or fall through to an
 * empty Said in read.
 */
package app.ink.music

import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.nio.ByteBuffer
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Asks a speaker or receiver found on the network, over its own control
 * protocol, what it is receiving and which settings are shaping the sound.
 */
object Receiver {

    /**
     * Sink for failure messages from read; it defaults to a no-op and is volatile so a caller on
     * any thread can swap it while reads run on IO threads.
     */
    @Volatile var log: (String) -> Unit = {}

    /**
     * Result of one read: takes lists accepted formats, lines holds label-to-value pairs in
     * display order, mode is the processing mode name, and tells is false for handlers that only
     * report what arrives rather than what processing is on.
     */
    data class Said(
        val takes: List<String> = emptyList(),
        val lines: List<Pair<String, String>> = emptyList(),
        // settings the device has on that change the sound
        val touching: List<String> = emptyList(),
        val mode: String = "",
        val tells: Boolean = true,
    ) {
        /**
         * A read counts as live only when the handler produced at least one line; a failed read
         * yields the default Said and so is not live.
         */
        val live: Boolean get() = lines.isNotEmpty()
    }

    /** A speaker found on the network. */
    data class Device(
        val kind: String,
        val address: InetSocketAddress,
        val maker: String = "",
        val model: String = "",
        val control: String = "", // upnp ConnectionManager url
        val volumeControl: String = "", // upnp RenderingControl url (Sonos)
        val group: Boolean = false, // a cast group
    )

    // Onkyo ISCP listening mode codes
    private val LISTENING = mapOf(
        "00" to "stereo", "01" to "direct", "02" to "surround", "03" to "film",
        "04" to "thx", "05" to "action", "06" to "musical", "08" to "orchestra",
        "09" to "unplugged", "0A" to "studio-mix", "0B" to "tv logic",
        "0C" to "all ch stereo", "0D" to "theater-dimensional", "0E" to "enhance",
        "0F" to "mono", "11" to "pure audio", "12" to "multiplex", "13" to "full mono",
        "14" to "dolby virtual", "40" to "straight decode", "80" to "dolby pl ii movie",
        "81" to "dolby pl ii music",
    )

    // Formats a cast device is taken to play; it does not report them itself.
    private val CAST_TAKES = listOf("flac (to 24/96)", "wav", "aac", "mp3", "opus", "ogg")

    /**
     * Checks kind before maker, so a cast device is handled as cast whatever its maker. The maker
     * checks are substring matches in this order, and the first hit wins. The control URL is only
     * a fallback for unknown makers, and it yields formats alone. Any exception from a handler is
     * logged and turned into an empty Said, so callers never see a throw.
     */
    suspend fun read(s: Device): Said = withContext(Dispatchers.IO) {
        val host = s.address.hostString
        val maker = s.maker.lowercase()
        runCatching {
            when {
                s.kind == "cast" -> cast(s)
                "denon" in maker || "marantz" in maker -> denon(host)
                "yamaha" in maker -> yamaha(host)
                "onkyo" in maker || "pioneer" in maker || "integra" in maker -> onkyo(host)
                "sonos" in maker -> sonos(s)
                "bluesound" in maker -> bluos(host)
                "cambridge" in maker -> streamMagic(host)
                "sony" in maker -> sony(host)
                "linkplay" in maker || "wiim" in maker -> linkplay(host)
                s.control.isNotEmpty() -> Said(takes = protocols(s.control))
                else -> Said()
            }
        }.getOrElse { log("receiver: ${it.message}"); Said() }
    }

    /**
     * A null state, meaning the device did not answer, is shown as off, the same as an explicit
     * false.
     */
    private fun onOff(b: Boolean?) = if (b == true) "on" else "off"
    /**
     * Whole kilohertz drop the decimal and the rest keep one place, e.g. 48000 gives "48 khz" and
     * 44100 gives "44.1 khz". Locale.ROOT keeps the decimal point a dot.
     */
    private fun khz(hz: Int) = "${if (hz % 1000 == 0) "${hz / 1000}" else "%.1f".format(Locale.ROOT, hz / 1000f)} khz"

    /**
     * Builds the result from telnet replies plus an optional HTTP volume. When the mode name
     * contains "direct", Audyssey is reported as bypassed and none of its settings count as
     * touching the sound.
     */
    internal fun denon(host: String): Said {
        // All replies come back as one newline-separated string, so each value is later found by
        // its line prefix, not by the order in which it was asked.
        val r = telnet(host, listOf("MS?", "PSDYNEQ ?", "PSMULTEQ: ?", "PSDYNVOL ?", "SSINFAISFSV ?", "SYSDA ?"))
        // Finds the first line that starts with the prefix and returns the rest, trimmed; a prefix
        // that never arrived gives an empty string. For example, a line "MSSTEREO" with prefix
        // "MS" gives "STEREO".
        fun code(p: String) = Regex("(?m)^${Regex.escape(p)}\\s*(.+)\$").find(r)?.groupValues?.get(1)?.trim().orEmpty()
        val mode = code("MS").lowercase()
        // An empty or "off" MultEQ reply becomes empty, so later checks only need isNotEmpty.
        val eq = code("PSMULTEQ:").lowercase().let { if (it.isEmpty() || it == "off") "" else it }
        // This is null when there is no reply, and true only for an exact "ON".
        val dyneq = code("PSDYNEQ").takeIf { it.isNotEmpty() }?.let { it == "ON" }
        // Any reply other than "OFF" counts as on, so a level name is treated as enabled.
        val dynvol = code("PSDYNVOL").takeIf { it.isNotEmpty() }?.let { it != "OFF" }
        // The reply is in hundreds of hertz, e.g. "441" times 100 is 44100, which shows as 44.1
        // khz. A missing or non-numeric reply gives 0, and that part is left out.
        val rate = code("SSINFAISFSV").toIntOrNull()?.times(100) ?: 0
        val signal = code("SYSDA").lowercase()
        // Volume comes from a separate HTTP status page on port 8080. Any failure or a missing tag
        // gives null, which only drops the volume line.
        val db = runCatching {
            val x = get("http://$host:8080/goform/formMainZone_MainZoneXmlStatusLite.xml")
            Regex("<MasterVolume><value>([^<]+)</value>").find(x)?.groupValues?.get(1)
        }.getOrNull()
        val audyssey = mode.contains("direct")
        // The "it's getting" line joins signal and rate with " · " and is left out when both are
        // empty. listOfNotNull drops that line and the volume line when they are absent.
        return Said(
            mode = mode,
            lines = listOfNotNull(
                listOfNotNull(signal.takeIf { it.isNotEmpty() },
                    rate.takeIf { it > 0 }?.let { khz(it) }).joinToString(" · ").takeIf { it.isNotEmpty() }
                    ?.let { "it's getting" to it },
                "sound mode" to mode,
                "audyssey" to if (audyssey) "bypassed by $mode"
                else "multeq " + eq.ifEmpty { "off" } +
                    "\ndynamic eq " + onOff(dyneq) + "\ndynamic volume " + onOff(dynvol),
                db?.let { "volume" to "$it db" },
            ),
            touching = listOfNotNull(
                if (!audyssey && eq.isNotEmpty()) "audyssey multeq" else null,
                "dynamic eq".takeIf { !audyssey && dyneq == true },
                "dynamic volume".takeIf { !audyssey && dynvol == true },
                "its $mode sound mode".takeIf { !audyssey && mode.isNotEmpty() && mode != "stereo" },
            ),
        )
    }

    // Sends each code over the telnet port and gathers whatever comes back.
    private fun telnet(host: String, codes: List<String>): String = Socket().use { s ->
        s.connect(InetSocketAddress(host, 23), 2000)
        // Each read waits at most 700 ms. A timeout throws inside the runCatching below, so a
        // silent code just adds nothing.
        s.soTimeout = 700
        val out = StringBuilder()
        val buf = ByteArray(2048)
        for (c in codes) {
            // Every code ends in a carriage return. Output is flushed per code so each one goes
            // out before the pause.
            s.getOutputStream().write("$c\r".toByteArray()); s.getOutputStream().flush()
            // The 250 ms pause lets the reply arrive before the single read. Anything slower, or
            // longer than the 2048-byte buffer, is lost or cut short.
            Thread.sleep(250)
            runCatching { val n = s.getInputStream().read(buf); if (n > 0) out.append(String(buf, 0, n)) }
        }
        // Carriage returns become newlines so the multiline ^ anchor in denon's code helper
        // matches each reply line.
        out.toString().replace('\r', '\n')
    }

    /**
     * Reads status and then, optionally, signal info from the JSON HTTP API. Pure direct overrides
     * the program name and clears the touching list.
     */
    internal fun yamaha(host: String): Said {
        val st = JSONObject(get("http://$host/YamahaExtendedControl/v1/main/getStatus"))
        val prog = st.optString("sound_program").replace('_', ' ')
        val pure = st.optBoolean("pure_direct", false)
        val enh = st.optBoolean("enhancer", false)
        val tone = st.optJSONObject("tone_control")
        // Tone counts only when its mode is not "bypass" and bass or treble is non-zero; both at 0
        // read as flat.
        val toned = tone != null && tone.optString("mode") != "bypass" &&
            (tone.optInt("bass") != 0 || tone.optInt("treble") != 0)
        // The volume is kept only when its unit is dB, ignoring case; any other unit drops the
        // volume line.
        val db = st.optJSONObject("actual_volume")
            ?.takeIf { it.optString("unit").equals("dB", true) }
            ?.optDouble("value")
        // Signal info is optional: a failed request leaves sig null, and the "it's getting" line
        // is then left out.
        val sig = runCatching {
            JSONObject(get("http://$host/YamahaExtendedControl/v1/main/getSignalInfo"))
                .optJSONObject("audio")
        }.getOrNull()
        val coming = listOfNotNull(
            sig?.optString("format")?.takeIf { it.isNotBlank() }?.lowercase(),
            sig?.optString("fs")?.takeIf { it.isNotBlank() }?.lowercase(),
        ).joinToString(" · ")
        return Said(
            mode = if (pure) "pure direct" else prog,
            lines = listOfNotNull(
                coming.takeIf { it.isNotEmpty() }?.let { "it's getting" to it },
                "sound program" to (if (pure) "pure direct" else prog),
                "enhancer" to onOff(enh),
                tone?.let { "tone" to if (toned) "bass ${it.optInt("bass")} · treble ${it.optInt("treble")}" else "flat" },
                db?.let { "volume" to "%.1f db".format(Locale.ROOT, it) },
            ),
            touching = if (pure) emptyList() else listOfNotNull(
                "enhancer".takeIf { enh },
                "tone controls".takeIf { toned },
                "its $prog program".takeIf { prog.isNotEmpty() && prog !in setOf("straight", "2ch stereo") },
            ),
        )
    }

    /**
     * Sends ISCP queries and reads replies keyed by three-letter command. The mode names "direct"
     * and "pure audio" mark Audyssey as bypassed.
     */
    internal fun onkyo(host: String): Said {
        val r = iscp(host, listOf("LMDQSTN", "IFAQSTN", "ADYQSTN", "ADQQSTN", "ADVQSTN", "MVLQSTN"))
        // A listening-mode code found in LISTENING gives its name, e.g. "0F" gives mono; an
        // unknown code is shown as its raw value in lower case.
        val mode = r["LMD"]?.let { LISTENING[it.uppercase()] ?: it.lowercase() }.orEmpty()
        // The input-audio reply is comma-separated. Only fields 1 to 3 are shown, and field 0 is
        // skipped.
        val f = r["IFA"]?.split(',').orEmpty()
        val coming = listOfNotNull(
            f.getOrNull(1)?.trim()?.lowercase()?.takeIf { it.isNotEmpty() },
            f.getOrNull(2)?.trim()?.lowercase()?.takeIf { it.isNotEmpty() },
            f.getOrNull(3)?.trim()?.lowercase()?.takeIf { it.isNotEmpty() },
        ).joinToString(" · ")
        // Here and in the next two lines, "00" means off and any other value on; null means no
        // reply came.
        val ady = r["ADY"]?.let { it != "00" }
        val adq = r["ADQ"]?.let { it != "00" }
        val adv = r["ADV"]?.let { it != "00" }
        // Master volume is hex, e.g. "28" gives 40; a non-hex reply gives null and drops the line.
        val vol = r["MVL"]?.toIntOrNull(16)
        val audyssey = mode == "direct" || mode == "pure audio"
        // The Audyssey line appears only if at least one of the three Audyssey codes answered.
        return Said(
            mode = mode,
            lines = listOfNotNull(
                coming.takeIf { it.isNotEmpty() }?.let { "it's getting" to it },
                mode.takeIf { it.isNotEmpty() }?.let { "listening mode" to it },
                if (ady == null && adq == null && adv == null) null
                else "audyssey" to if (audyssey) "bypassed by $mode"
                else "room eq " + onOff(ady) + "\ndynamic eq " + onOff(adq) +
                    "\ndynamic volume " + onOff(adv),
                vol?.let { "volume" to "$it" },
            ),
            touching = if (audyssey) emptyList() else listOfNotNull(
                "audyssey room eq".takeIf { ady == true },
                "dynamic eq".takeIf { adq == true },
                "dynamic volume".takeIf { adv == true },
                "its $mode mode".takeIf { mode.isNotEmpty() && mode != "stereo" },
            ),
        )
    }

    // Each query goes out as its own ISCP packet; replies are gathered as they come.
    private fun iscp(host: String, asks: List<String>): Map<String, String> = Socket().use { s ->
        s.connect(InetSocketAddress(host, 60128), 2000)
        // Each read waits up to 800 ms; a timeout is swallowed below and adds nothing to the map.
        s.soTimeout = 800
        val out = HashMap<String, String>()
        val buf = ByteArray(4096)
        for (a in asks) {
            // The message is "!1", which is the unit type, then the query, then a carriage return.
            val m = "!1$a\r".toByteArray()
            // 16-byte header: "ISCP", a header size of 16, the message length, version 1 and three
            // zero bytes. ByteBuffer writes the ints big-endian by default.
            val h = ByteBuffer.allocate(16).put("ISCP".toByteArray())
                .putInt(16).putInt(m.size).put(0x01).put(0).put(0).put(0).array()
            s.getOutputStream().write(h + m); s.getOutputStream().flush()
            Thread.sleep(250)
            runCatching {
                val n = s.getInputStream().read(buf)
                // One read may hold several replies. Each "!1" plus a three-letter code is taken
                // up to an EOF, CR or LF, and a later reply with the same code overwrites an
                // earlier one. ISO_8859_1 maps each byte to one character.
                if (n > 0) Regex("!1([A-Z]{3})([^\\u001a\\r\\n]*)")
                    .findAll(String(buf, 0, n, Charsets.ISO_8859_1))
                    .forEach { out[it.groupValues[1]] = it.groupValues[2] }
            }
        }
        // The map holds only the codes whose replies arrived within the waits, so callers treat
        // missing keys as unanswered.
        out
    }

    // Asks RenderingControl for loudness, bass, treble, Trueplay and EQ state;
    // a field that fails to answer is left out.
    internal fun sonos(s: Device): Said {
        // Without a known RenderingControl URL, the default control path on port 1400 of the
        // device's host is used.
        val rc = s.volumeControl.ifEmpty {
            "http://${s.address.hostString}:1400/MediaRenderer/RenderingControl/Control"
        }
        // Sends one SOAP action and pulls the text of the named element. Any failure or a missing
        // element gives null, so only that field is left out.
        fun ask(action: String, args: String, out: String): String? = runCatching {
            Regex("<$out>([^<]*)</$out>")
                .find(soap(rc, "urn:schemas-upnp-org:service:RenderingControl:1", action, args))
                ?.groupValues?.get(1)
        }.getOrNull()

        // Here and for Trueplay, night and dialog, "1" means on and any other answer off.
        val loud = ask("GetLoudness", "<InstanceID>0</InstanceID><Channel>Master</Channel>", "CurrentLoudness")?.let { it == "1" }
        val bass = ask("GetBass", "<InstanceID>0</InstanceID>", "CurrentBass")?.toIntOrNull()
        val treble = ask("GetTreble", "<InstanceID>0</InstanceID>", "CurrentTreble")?.toIntOrNull()
        val trueplay = ask("GetRoomCalibrationStatus", "<InstanceID>0</InstanceID>", "RoomCalibrationEnabled")?.let { it == "1" }
        val night = ask("GetEQ", "<InstanceID>0</InstanceID><EQType>NightMode</EQType>", "CurrentValue")?.let { it == "1" }
        val dialog = ask("GetEQ", "<InstanceID>0</InstanceID><EQType>DialogLevel</EQType>", "CurrentValue")?.let { it == "1" }

        // flat when both levels are 0
        val toned = (bass ?: 0) != 0 || (treble ?: 0) != 0

        // Each line appears only when its query answered. The tone line appears if either level
        // answered, showing a missing level as 0.
        return Said(
            lines = listOfNotNull(
                trueplay?.let { "trueplay" to onOff(it) },
                loud?.let { "loudness" to onOff(it) },
                if (bass == null && treble == null) null
                else "tone" to if (toned) "bass ${bass ?: 0} · treble ${treble ?: 0}" else "flat",
                night?.let { "night sound" to onOff(it) },
                dialog?.let { "speech" to onOff(it) },
            ),
            touching = listOfNotNull(
                "trueplay".takeIf { trueplay == true },
                "loudness".takeIf { loud == true },
                "tone".takeIf { toned },
                "night sound".takeIf { night == true },
                "speech enhancement".takeIf { dialog == true },
            ),
        )
    }

    /**
     * Reads the XML status on port 11000 and reports only format, quality and volume, so tells is
     * false.
     */
    internal fun bluos(host: String): Said {
        val x = get("http://$host:11000/Status")
        // The element may carry attributes; a missing tag gives an empty string, and its line is
        // dropped.
        fun tag(t: String) = Regex("<$t[^>]*>([^<]*)</$t>").find(x)?.groupValues?.get(1)?.trim().orEmpty()
        val fmt = tag("streamFormat").lowercase()
        val codec = tag("quality").lowercase()
        // Volume in dB is the db attribute of the volume element; it is null when absent.
        val db = Regex("<volume[^>]*\\bdb=\"([^\"]+)\"").find(x)?.groupValues?.get(1)
        return Said(
            lines = listOfNotNull(
                fmt.takeIf { f -> f.isNotEmpty() }?.let { "it's getting" to it },
                codec.takeIf { c -> c.isNotEmpty() }?.let { "quality" to it },
                db?.let { "volume" to "$it db" },
            ),
            tells = false,
        )
    }

    /**
     * Play state and zone state are separate requests, so either one failing still leaves the
     * other's lines.
     */
    internal fun streamMagic(host: String): Said {
        val p = runCatching { JSONObject(get("http://$host/smoip/zone/play_state")).optJSONObject("data") }.getOrNull()
        val md = p?.optJSONObject("metadata")
        val z = runCatching { JSONObject(get("http://$host/smoip/zone/state")).optJSONObject("data") }.getOrNull()
        // For example, codec "FLAC", bit_depth 24 and sample_rate 96000 give "flac · 24 bit · 96
        // khz".
        val coming = listOfNotNull(
            md?.optString("codec")?.takeIf { it.isNotBlank() }?.lowercase(),
            md?.optInt("bit_depth", 0)?.takeIf { it > 0 }?.let { "$it bit" },
            md?.optInt("sample_rate", 0)?.takeIf { it > 0 }?.let { khz(it) },
        ).joinToString(" · ")
        return Said(
            lines = listOfNotNull(
                coming.takeIf { it.isNotEmpty() }?.let { "it's getting" to it },
                z?.optString("source")?.takeIf { it.isNotBlank() }?.let { "input" to it.lowercase() },
                z?.optInt("volume_percent", -1)?.takeIf { it >= 0 }?.let { "volume" to "$it%" },
            ),
            tells = false, // what's coming in, not how it's judging it
        )
    }

    // Reads the sound field, the pure direct flag and the volume over Sony's audio JSON-RPC service.
    internal fun sony(host: String): Said {
        // Posts a JSON-RPC request and returns the first element of the result array; any network
        // or parse failure gives null.
        fun call(method: String, params: String): JSONArray? = runCatching {
            val c = URL("http://$host:10000/sony/audio").openConnection() as HttpURLConnection
            c.requestMethod = "POST"; c.doOutput = true
            c.connectTimeout = 2000; c.readTimeout = 3000
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write("""{"method":"$method","params":[$params],"id":1,"version":"1.1"}""".toByteArray()) }
            val res = c.inputStream.use { it.bufferedReader().readText() }
            JSONObject(res).optJSONArray("result")?.optJSONArray(0)
        }.getOrNull()
        // An empty target asks for all sound settings in one call, and setting() then picks
        // entries from that one array.
        val settings = call("getSoundSettings", "{\"target\":\"\"}")
        // Returns currentValue of the first entry whose target matches; it is null when settings
        // failed or no entry matches.
        fun setting(target: String): String? {
            val a = settings ?: return null
            return (0 until a.length()).map { a.optJSONObject(it) }
                .firstOrNull { it?.optString("target") == target }?.optString("currentValue")
        }
        val field = setting("soundField").orEmpty()
        val direct = setting("pureDirect")?.let { it == "on" }
        // Volume is taken from the first output entry; the default of -1 drops a missing volume,
        // while 0 is kept.
        val vol = call("getVolumeInformation", "{\"output\":\"\"}")?.optJSONObject(0)?.optInt("volume", -1)?.takeIf { it >= 0 }
        // sound field values come in camelCase; split them into words
        val mode = field.replace(Regex("([a-z])([A-Z0-9])"), "$1 $2").lowercase()
        // Pure direct on replaces the mode and empties touching. A sound field whose name contains
        // "stereo" never counts as touching.
        return Said(
            mode = if (direct == true) "pure direct" else mode,
            lines = listOfNotNull(
                mode.takeIf { it.isNotEmpty() }?.let { "sound field" to it },
                direct?.let { "pure direct" to onOff(it) },
                vol?.let { "volume" to "$it" },
            ),
            touching = if (direct == true) emptyList()
                else listOfNotNull("its $mode sound field".takeIf { mode.isNotEmpty() && !mode.contains("stereo") }),
        )
    }

    internal fun linkplay(host: String): Said {
        val m = runCatching { JSONObject(get("http://$host/httpapi.asp?command=getMetaInfo")).optJSONObject("metaData") }.getOrNull()
        // These values arrive as strings. An unparsable or absent value gives 0, which leaves that
        // part out.
        val rate = m?.optString("sampleRate")?.toIntOrNull() ?: 0
        val bits = m?.optString("bitDepth")?.toIntOrNull() ?: 0
        val br = m?.optString("bitRate")?.toIntOrNull() ?: 0
        val coming = listOfNotNull(
            bits.takeIf { it > 0 }?.let { "$it bit" },
            rate.takeIf { it > 0 }?.let { khz(it) },
            br.takeIf { it > 0 }?.let { "$it kbps" },
        ).joinToString(" · ")
        // This handler reports only incoming format details, so tells is false and no mode or
        // touching is set.
        return Said(lines = listOfNotNull(coming.takeIf { it.isNotEmpty() }?.let { "it's getting" to it }), tells = false)
    }

    // Link strength and software come from the cast's own setup endpoint;
    // the formats it takes are the fixed CAST_TAKES list.
    internal fun cast(s: Device): Said {
        // A failed setup request throws here, and read catches it and returns an empty Said.
        val j = JSONObject(get("http://${s.address.hostString}:8008/setup/eureka_info?params=version,name,build_info,net,wifi"))
        // Only negative readings are kept as dBm, so the default 0 for a missing field gives null.
        val dbm = j.optInt("signal_level", 0).takeIf { it < 0 }
        val link = when {
            j.optBoolean("ethernet_connected") -> "ethernet"
            // Bands are set by thresholds, e.g. -65 dBm is good, -75 is fair and -80 is weak.
            dbm != null -> "wifi · $dbm dbm, " + when {
                dbm >= -60 -> "strong"; dbm >= -70 -> "good"; dbm >= -78 -> "fair"; else -> "weak"
            }
            else -> "wifi"
        }
        // Only the first two dotted parts are kept, e.g. "1.56.500000" gives "1.56"; an empty
        // revision drops the software line.
        val sw = j.optString("cast_build_revision").split('.').take(2).joinToString(".")
        return Said(lines = listOfNotNull(
            "a group".takeIf { s.group }?.let { "a group" to "every speaker in it plays together, in step" },
            "connected" to link,
            sw.takeIf { it.isNotBlank() }?.let { "software" to "google cast $it" },
        ), takes = CAST_TAKES)
    }

    // The codecs a DLNA speaker will take, formats learned from the device.
    internal fun protocols(control: String): List<String> {
        // GetProtocolInfo takes no arguments; the reply lists the sink entries the device accepts.
        val x = soap(control, "urn:schemas-upnp-org:service:ConnectionManager:1", "GetProtocolInfo", "")
        // The Sink element holds comma-separated protocolInfo entries; a missing element gives an
        // empty string and so no formats.
        val sink = Regex("<Sink>([^<]*)</Sink>").find(x)?.groupValues?.get(1).orEmpty()
        // audio MIME subtype of each sink entry to a format name
        val name = mapOf("flac" to "flac", "x-flac" to "flac",
            "wav" to "wav", "x-wav" to "wav", "l16" to "wav",
            "aiff" to "aiff", "x-aiff" to "aiff",
            "mp4" to "aac", "aac" to "aac", "x-m4a" to "aac",
            "mpeg" to "mp3", "mp3" to "mp3",
            "ogg" to "ogg", "x-ms-wma" to "wma",
            "dsd" to "dsd", "x-dsd" to "dsd")
        // Each entry is colon-separated, and field 2 is the MIME type. For example,
        // "http-get:*:audio/x-flac:*" gives "x-flac", which is "flac". Non-audio or unmapped types
        // are dropped, parameters after ';' are cut, duplicates are merged and the result is put
        // in fixed order.
        return sink.split(',').mapNotNull { e ->
            e.split(':').getOrNull(2)?.takeIf { it.startsWith("audio/") }
                ?.substringAfter('/')?.lowercase()?.substringBefore(';')?.let { name[it] }
        }.distinct().sortedBy { r ->
            listOf("flac", "wav", "aiff", "aac", "mp3", "ogg", "wma", "dsd").indexOf(r).let { if (it < 0) 9 else it }
        }
    }

    /**
     * Wraps the arguments in a SOAP envelope, with the action in the service namespace and the
     * SOAPACTION header set to "service#action". Network errors and HTTP error statuses throw, so
     * callers wrap it in runCatching.
     */
    private fun soap(control: String, service: String, action: String, args: String): String {
        val c = URL(control).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.connectTimeout = 2000; c.readTimeout = 3000
        c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"")
        c.setRequestProperty("SOAPACTION", "\"$service#$action\"")
        val body = """<?xml version="1.0"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"><s:Body><u:$action xmlns:u="$service">$args</u:$action></s:Body></s:Envelope>"""
        c.outputStream.use { it.write(body.toByteArray()) }
        return c.inputStream.use { it.bufferedReader().readText() }
    }

    /**
     * Plain GET with a 2 s connect and 3 s read timeout. Errors propagate to the caller, which
     * either catches them for a single field or lets read catch them.
     */
    private fun get(url: String) = (URL(url).openConnection() as HttpURLConnection).run {
        connectTimeout = 2000; readTimeout = 3000
        inputStream.use { it.bufferedReader().readText() }
    }
}
