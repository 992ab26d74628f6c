/*
 * Builds the description of the audio chain as ordered label-and-text rows, a map of actions keyed
 * by row label, and a one-line verdict, and returns them with a quality word and a lossless flag
 * in a HeardPath. It collects player, casting and equalizer flows and runs two polling coroutines,
 * so every row is rebuilt whenever any of them changes. Rows are appended in chain order: the
 * source first, then either the speaker's stages when casting or the local decode, gain, volume
 * and output stages. The list order is therefore the display order, and the verdict reads the same
 * state the rows were built from.
 */
package app.ink.music

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import kotlinx.coroutines.delay
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The whole chain as the audio actually goes, one line per stage: where the song
 * comes from, what it is, then every stage that touched it or could have, in order.
 * Alongside come the actions that change a stage and a verdict on whether the sound
 * arrives untouched.
 */
@Composable
fun rememberSignal(h: Heard?): HeardPath {
    // Each collected flow is a recomposition trigger, so a change in any of them recomputes every
    // row, action and verdict below; only the two label lambdas survive between compositions.
    val s by Player.sound.collectAsState()
    val vol by Player.volume.collectAsState()
    val muted by Player.muted.collectAsState()
    val sp by Casting.on.collectAsState()
    val cq by Casting.quality.collectAsState()
    val now by Player.now.collectAsState()
    val eq by Eq.state.collectAsState()
    val where = if (Home.mac) "mac" else "computer"

    // the player's output, read once a second while nothing is cast
    val out by produceState<Player.Out?>(null, sp) {
        // The effect restarts whenever sp changes, and the loop tests the captured sp. While a
        // speaker is on, the loop never runs and out is no longer refreshed.
        while (sp == null) {
            value = Player.out()
            delay(1000)
        }
    }

    // what the receiver reports, read every five seconds while a speaker is on
    val said by produceState<Receiver.Said?>(null, sp) {
        // With no speaker the coroutine returns at once. A null reading leaves the previous value
        // in place rather than clearing it.
        val p = sp ?: return@produceState
        while (true) {
            Receiver.read(Casting.device(p))?.let { value = it }
            delay(5_000)
        }
    }

    // Treated as a fraction of full volume: 0.5 shows as 50%. When it is null, the cast volume row
    // and the volume clause of the cast verdict are both skipped.
    val vol1 by Casting.volume.collectAsState()

    // labels for a sample rate and for a channel count
    val khz = remember { { r: Int -> rateLabel(r) } }
    // Remembering the lambdas keeps the same instances across recompositions.
    val baked = remember { { c: Int -> channelLabel(c) } }

    // Each action is stored under the label of the row it acts on, paired with its button text. A
    // second put under the same label replaces the first.
    val acts = HashMap<String, Pair<String, () -> Unit>>()
    val lines = mutableListOf<Pair<String, String>>()
    val file = now?.song

    // ── the source: what is being played ──────────────────────────────────────
    if (h != null) {
        // Any unrecognised origin falls back to this machine, named by where.
        val ears = when (h.from) {
            "station" -> "the station"
            "youtube" -> "youtube music"
            "server" -> "your server"
            else -> "this $where"
        }
        // a stream from an extension names the extension and what it stands in for
        val src = if (h.via.isNotEmpty()) "your extension, ${h.via.lowercase()}\nin place of " +
            (if (h.from == "server") "your server" else "youtube music")
        else ears
        // A non-empty via overrides the plain origin, and the substituted service is chosen by
        // from: server, or youtube music for anything else.
        lines += "from" to src
        // one line for the format, one for channels and kind
        val wire = listOf(
            h.codec,
            when {
                h.bits > 0 && h.rate > 0 -> "${h.bits}/${Heard.khz(h.rate)}"   // 16/44.1 kHz
                h.rate > 0 -> khz(h.rate)
                else -> null
            },
            if (h.kbps > 0) "%,d kbps".format(java.util.Locale.ROOT, h.kbps) else null,
        ).filterNotNull().joinToString(" · ")
        val kind = listOf(
            if (h.channels > 0) baked(h.channels) else null,
            if (h.hires) "hi-res lossless" else if (h.lossless) "lossless" else "lossy",
        ).filterNotNull().joinToString(" · ")
        // Anything streamed, including through an extension, is labelled as the stream; only local
        // or server files are labelled as the file.
        val sent = when {
            h.from == "youtube" || h.from == "station" -> "the stream"
            h.via.isNotEmpty() -> "the stream"
            else -> "the file"
        }
        lines += sent to "$wire\n$kind"
    } else if (sp != null && file != null) {
        lines += "from" to when {
            file.server -> "your server"
            file.tube -> "youtube music"
            file.station -> "the station"
            else -> "this $where"
        }
        if (file.quality.isNotBlank()) lines += "the file" to file.quality
    }

    // the output has the device to itself: exclusive sound on a system that honours it
    val o = out
    // Because && binds tighter than ||, pipewire counts only while PipeWireRates.following holds.
    // With out null, alone is false.
    val alone = s.exclusive && o != null && (
        o.ao.startsWith("coreaudio") || o.ao == "wasapi" || o.ao == "alsa"
            || o.ao == "pipewire" && PipeWireRates.following)

    // ── the speaker: its own reading where it gives one ───────────────────────
    val curNow = sp
    val sn = said
    if (curNow != null) {
        val q = if (cq.isNotBlank()) " · $cq" else ""
        val fact = when {
            file?.server == true -> "\nfrom your server"
            file?.tube == true -> "\nyoutube, by this $where"
            file?.station == true -> ""
            else -> "\nfrom this $where"
        }
        lines += "sent" to curNow.name.lowercase() + q + fact
        val sd = sn
        // Without a reading, heard is empty and the receiver row shows only its name or model.
        val heard = sd?.takes.orEmpty()
        // the model when the speaker gives one, else its name
        val who = (curNow.model.ifBlank { curNow.name }).lowercase()
        lines += "the receiver" to who + if (heard.isEmpty()) "" else "\ntakes " + heard.joinToString(", ")
        // a dlna speaker that hasn't answered yet
        if (sd == null && curNow.kind == "dlna") {
            // Only the text before the first comma is kept, and a blank maker reads as receiver.
            val brand = curNow.maker.ifBlank { "receiver" }.lowercase().substringBefore(',')
            lines += "asking" to "asking the $brand…"
        }
        if (curNow.kind == "cast") {
            sd?.lines?.let { lines += it }
            vol1?.let { v ->
                val pct = (v * 100).roundToInt()
                // The 0.995 threshold matches rounding: 0.994 shows 99% · digital, while 0.996
                // shows 100% with no suffix.
                lines += "volume" to "$pct%" + if (v < 0.995f) " · digital" else ""
            }
            lines += "the speaker" to "its own decoder and dac"
        } else if (sd != null && sd.live) {
            // the receiver's own rows continue the chain
            lines += sd.lines
        } else {
            lines += "the speaker" to "its own decoder and dac"
        }
    } else if (h != null) {
        // who decoded it, and to what
        if (o != null && o.decoder.isNotEmpty()) {
            // Only the decoder's first word is kept, lowercased.
            val codec = o.decoder.substringBefore(' ').lowercase()
            val bits = if (o.decoded.isNotEmpty()) " · " + bitsOf(o.decoded) else ""
            lines += "decoded" to "ffmpeg $codec$bits"
        }
        // even volume: resting while exclusive, else the gain from the tags
        val gain = when {
            s.exclusive -> "resting · exact"
            !s.even -> "off"
            h.gain == null -> "no tags"
            // the level used when the file carries no tags
            h.gain == -7f -> "%+.1f db · a guess, no tags".format(Locale.ROOT, h.gain)
            h.gain == 0f -> "0 db"
            else -> "%+.1f db".format(Locale.ROOT, h.gain)
        }
        lines += "even volume" to gain
        // No even-volume action is offered while exclusive, since the row then reads resting.
        if (!s.exclusive) {
            acts["even volume"] = (if (s.even) "turn off" else "turn on") to
                { Player.sound(s.copy(even = !s.even)) }
        }
        // the equalizer: resting while exclusive, else its preset
        if (eq.on && s.exclusive) lines += "equalizer" to "resting · exact"
        else if (eq.on) {
            lines += "equalizer" to "${eq.label}" +
                    if (eq.shaping) "" else " · flat"
            acts["equalizer"] = "turn off" to { Eq.set(eq.copy(on = false)) }
        }
        // Any value from 100 up shows as 100. Below that, the level is marked digital.
        lines += "volume" to when {
            muted -> "muted"
            vol >= 100 -> "100"
            else -> "$vol · digital"
        }
        // at 100 and not muted there is nothing to offer
        if (!muted && vol >= 100) { /* nothing to offer */ } else
            acts["volume"] = "to 100" to { if (muted) Player.mute(false); Player.volume(100) }
        if (o != null && o.rate > 0) {
            lines += "output" to listOf(bitsOf(o.format), khz(o.rate),
                if (o.channels > 2) baked(o.channels) else null).filterNotNull().joinToString(" · ")
        }
        // the audio system and how it treats the rate
        if (o != null && o.ao.isNotEmpty()) {
            val sys = system(o.ao)
            // Branch order matters: the alone pipewire case must precede the general alone case,
            // and shared pipewire or pulse under exclusive reads as resampled.
            lines += sys to when {
                o.ao == "null" -> "silent"
                alone && o.ao == "pipewire" -> "at the song's own rate · ${khz(o.rate)}"
                alone -> "ink's alone · ${khz(o.rate)}"
                s.exclusive && (o.ao == "pipewire" || o.ao == "pulse") ->
                    "shared · resampled where it differs"
                !o.ao.startsWith("coreaudio") && o.ao != "wasapi" ->
                    "shared · resampled where it differs"
                else -> "shared · at its own rate"
            }
            // exclusive playback can be switched where the system supports it
            if (s.exclusive || o.ao.startsWith("coreaudio") || o.ao == "wasapi"
                    || o.ao == "alsa" || o.ao == "pipewire") {
                // The action toggles exclusive. It is stored under the system's label, so it sits
                // beside that row.
                val text = if (s.exclusive) "share it" else "play it exact"
                acts[sys] = text to { Player.sound(s.copy(exclusive = !s.exclusive)) }
            }
        }
        // A blank or missing device name falls back to this machine's output.
        lines += "your ears" to (o?.device?.takeIf { it.isNotEmpty() }?.lowercase() ?: "the $where's output")
    }

    // ── the verdict ────────────────────────────────────────────────────────────
    val verdict = when {
        // When casting, no local stage counts; only the sent format and the speaker's volume
        // decide.
        curNow?.kind == "cast" -> {
            // lossless only when the sent codec is the song's own
            val t = sent(cq, "")
            // Only the first word of the file's quality is compared with the sent codec, ignoring
            // case. A file of flac 24/96 sent as flac does not differ.
            val differs = file != null && file.quality.isNotBlank()
                && !file.quality.substringBefore(' ').equals(t?.codec ?: "", ignoreCase = true)
            val kept = t?.lossless == true && !(file != null && differs)
            when {
                t?.lossless != true -> "lossy at the source"
                !kept -> "no: made smaller on the way"
                // The !! is needed because a delegated property cannot be smart-cast after its
                // null check.
                vol1 != null && vol1!! < 0.995f -> "no: the speaker's volume, ${(vol1!! * 100).roundToInt()}%"
                else -> "close: as it is, at full volume; inside, google doesn't say"
            }
        }
        // This case must come before the next one: a live receiver that doesn't tell what it takes
        // cannot show touched stages.
        curNow != null && sn != null && sn.live && !sn.tells -> {
            // the receiver answers but says nothing of what it takes
            val t = sent(cq, "")
            if (t?.lossless == true) "close: it arrives as it is; inside, it doesn't say"
            else "lossy at the source"
        }
        curNow != null && sn != null && sn.live -> {
            val touched = sn.touching
            // direct requires a lossless sent format and then any one of three conditions: no rate
            // is known, no it's getting row exists, or that row contains the sent rate's label.
            val t = sent(cq, "")
            // the receiver's "it's getting" row, where present, must show the sent rate
            val direct = t != null && t.lossless && (t.rate == 0
                || sn.lines.none { it.first == "it's getting" }
                || sn.lines.first { it.first == "it's getting" }.second.contains(Heard.khz(t.rate)))
            when {
                // yes requires all three: nothing touched, direct true, and the receiver's mode
                // containing direct.
                touched.isEmpty() && direct && sn.mode.contains("direct") ->
                    "yes: as it is, " + sn.mode
                touched.isEmpty() ->
                    "close: played as it comes" + (if (sn.mode.isEmpty()) "" else ", " + sn.mode)
                else -> "no: " + touched.joinToString(" · ")
            }
        }
        // Casting with no live reading leaves the verdict to the speaker.
        curNow != null -> "handed on: the rest is the speaker's"
        // every local stage that changed the sound
        h != null && o != null -> {
            // Touched stages are listed in chain order. An output depth of 0 falls outside 1 until
            // h.bits, so an unknown depth never counts as a loss.
            val touched = listOfNotNull(
                if (s.even && h.gain != null && h.gain != 0f) "even volume" else null,
                if (eq.on) "equalizer" else null,
                if (muted || vol < 100) "volume" else null,
                when {
                    alone -> null
                    o.ao == "null" -> null
                    else -> "${system(o.ao)}'s mix"
                },
                if (h.rate > 0 && o.rate > 0 && h.rate != o.rate) "${Heard.khz(h.rate)} → ${khz(o.rate)}" else null,
                // the output holds fewer bits than the source
                if (h.bits > 0 && depth(o.format) in 1 until h.bits) "${h.bits} → ${depth(o.format)} bit" else null,
            )
            // A lossy source is appended under any list of touched stages, so both facts show
            // together.
            when {
                touched.isNotEmpty() -> "no: " + touched.joinToString(" · ") +
                    if (!h.lossless) "\nlossy at the source" else ""
                !h.lossless -> "lossy at the source"
                else -> "yes: untouched"
            }
        }
        else -> ""
    }

    // Without h, the word falls back to the cast quality text.
    val word = h?.word ?: cq
    // Lossless if either the heard source or the cast format says so.
    val lossless = h?.lossless == true || sent(cq, "")?.lossless == true

    // acts is empty whenever casting, since every action is added in the local branch.
    return HeardPath(lines, acts, verdict, word, lossless)
}
