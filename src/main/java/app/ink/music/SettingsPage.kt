/*
 * The settings page: Settings.PARTS down the side, and the part chosen (Settings.last, so the page
 * opens where it was left) beside them as a column of rows. Each row names a setting and what it
 * is set to, and opens to its controls: most are the setting composables, held as lambdas in
 * SettingContents; the look's and offline's smaller ones are written here. The keys
 * part lays out Settings.KEYS, and the about part the version and build from Keys, then backup.
 */
package app.ink.music

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * The chosen part is kept locally, seeded from Settings.last, and each pick writes both, so the
 * page reopens on the last part. A single Opened from rememberOpened is handed to every part that
 * has rows.
 */
@Composable
fun SettingsPage(open: (Page) -> Unit, onClose: () -> Unit) {
    // Settings.last is read only on first composition; later writes elsewhere don't move an open
    // page.
    var part by remember { mutableStateOf(Settings.last) }
    val opened = rememberOpened()
    Column(Modifier.fillMaxSize()) {
        Close(onClose)
        Row(Modifier.fillMaxSize().padding(start = SIDE, end = SIDE)) {
            Column(Modifier.width(190.dp).padding(top = 14.dp)) {
                // The chosen part is drawn in ink and the others are dim.
                for (p in Settings.PARTS) Word(p, pixel(14.sp, if (p == part) Ink.ink else Ink.dim), Modifier, 6.dp) {
                    // A new part starts with every row closed.
                    part = p; Settings.last = p; opened.name = null
                }
            }
            // Each part scrolls on its own, from its top.
            key(part) {
                // Rows stop growing past 720dp. The bottom padding sits inside the scroll, so the
                // last row can scroll clear of the edge.
                Column(Modifier.weight(1f).widthIn(max = 720.dp).fillMaxHeight()
                    .verticalScroll(rememberScrollState()).padding(bottom = 48.dp)) {
                    BasicText(part.uppercase(), style = headline(64.sp))
                    Spacer(Modifier.height(20.dp))
                    // A part name missing from this list shows only its heading.
                    when (part) {
                        "your phone" -> PhonePart(opened)
                        "your music" -> MusicPart(opened)
                        "the look" -> LookPart(opened)
                        "sound" -> SoundPart(opened)
                        "offline" -> OfflinePart(opened)
                        "listening" -> ListeningPart(opened)
                        "keys" -> KeysPart()
                        "about" -> AboutPart(opened)
                    }
                }
            }
        }
    }
}

/** "on" or "off". */
private fun said(on: Boolean) = if (on) "on" else "off"

/**
 * Each part collects the flows its summaries read, so a row's summary redraws when its source
 * changes, even while the row is closed.
 */
@Composable
private fun PhonePart(opened: Opened) {
    val peers by SyncHub.peers.collectAsState()
    // Paired phone names are joined by commas, or read "none paired" when there are none.
    SettingRow("phone", peers.joinToString(", ") { it.name.lowercase() }.ifEmpty { "none paired" }, opened,
        content = SettingContents.phoneSetting)
    RowsEnd()
}

@Composable
private fun MusicPart(opened: Opened) {
    val at by Library.folderAt.collectAsState()
    val server by Server.account.collectAsState()
    val count by Server.count.collectAsState()
    val who by TubeAccount.who.collectAsState()
    val sources by Extensions.sources.collectAsState()
    val local by Local.wanted.collectAsState()
    // remember(at) reads Library.said again only when folderAt changes.
    SettingRow("files", remember(at) { Library.said }, opened, content = SettingContents.filesSetting)
    SettingRow("server", server?.let { "${it.name.lowercase()} · $count songs" } ?: "none", opened,
        content = SettingContents.serverSetting)
    SettingRow("youtube music", who?.name?.lowercase() ?: "not signed in", opened,
        content = SettingContents.youTubeSetting)
    // Only sources switched on are counted: 0 reads "none on", 3 reads "3 on".
    SettingRow("extensions", sources.count { it.on }.let { if (it == 0) "none on" else "$it on" }, opened,
        content = SettingContents.extensionsSetting)
    SettingRow("only yours", said(local), opened,
        "only your files and your server: nothing asked of youtube or anyone else, and their places put away. from the next start") {
        // Index 0 is on; the note says the change takes hold from the next start.
        Pick(listOf("on" to local, "off" to !local)) { Local.choose(it == 0) }
    }
    RowsEnd()
}

@Composable
private fun LookPart(opened: Opened) {
    val size by Size.chosen.collectAsState()
    val moves by Moves.chosen.collectAsState()
    val moving by Moving.on.collectAsState()
    val cover by Moving.cover.collectAsState()
    val canvas by Moving.canvasOn.collectAsState()
    val video by Moving.artistVideo.collectAsState()
    val behind by Looks.on.collectAsState()
    val print by CoverPrint.on.collectAsState()
    val marquee by Marquees.on.collectAsState()
    val listCovers by ListCovers.on.collectAsState()
    val hidden by Places.hidden.collectAsState()
    val tray by Tucked.keep.collectAsState()
    // Ink.paper is read directly, not collected like the values above; paperPick writes it and
    // saves the look file.
    SettingRow("paper", if (Ink.paper) "white" else "black", opened, content = SettingContents.paperPick)
    // A null size means fitting the screen. Otherwise Size.of(size) is multiplied by 100 and
    // rounded, so 1.25 shows as "125%".
    SettingRow("size", if (size == null) "fits the screen" else "${(Size.of(size) * 100).roundToInt()}%", opened,
        content = SettingContents.sizeSetting)
    SettingRow("motion", moves, opened, "less motion: things show at once, without moving in. auto does as your system says") {
        // The same three-item order builds the choices and maps the picked index back, so the two
        // lists must stay in step.
        Pick(listOf(Moves.AUTO, Moves.FULL, Moves.LESS).map { it to (it == moves) }) { Moves.set(listOf(Moves.AUTO, Moves.FULL, Moves.LESS)[it]) }
    }
    SettingRow("moving", said(moving), opened, "covers that move, canvases behind the song, videos of the artists") {
        Pick(listOf("on" to moving, "off" to !moving)) { Moving.set(on = it == 0) }
        // The finer moving choices show only while moving is on.
        if (moving) {
            PickLabel("moving covers, looked")
            // Index 0 means no look (null); index i picks Moving.coverLooks[i - 1]. The lit choice
            // is the one equal to cover.
            Pick(listOf("as they are" to (cover == null)) + Moving.coverLooks.map { it.word to (it == cover) }) {
                Moving.set(cover = if (it == 0) null else Moving.coverLooks[it - 1])
            }
            PickLabel("canvases behind the song")
            Pick(listOf("on" to canvas, "off" to !canvas)) { Moving.set(canvasOn = it == 0) }
            PickLabel("artists' videos")
            Pick(listOf("on" to video, "off" to !video)) { Moving.set(artistVideo = it == 0) }
        }
    }
    SettingRow("behind", behind.word, opened, "how the canvas behind the song is drawn; plain draws none") {
        // Choices follow Look.entries in order, and the index maps straight back to its entry.
        Pick(Look.entries.map { it.word to (it == behind) }) { Looks.set(Look.entries[it]) }
    }
    SettingRow("prints", print.word, opened, "how covers and artists' photos are printed") {
        Pick(Print.entries.map { it.word to (it == print) }) { CoverPrint.set(Print.entries[it]) }
        PickLabel("artists' photos")
        ArtistPrint()
    }
    SettingRow("names", if (marquee) "running" else "still", opened, "big names run across the page when they're too long for it") {
        Pick(listOf("running" to marquee, "still" to !marquee)) { Marquees.set(it == 0) }
    }
    SettingRow("lists", if (listCovers) "covers" else "names", opened, "the songs in your lists shown with their covers, or by name alone") {
        Pick(listOf("covers" to listCovers, "names" to !listCovers)) { ListCovers.set(it == 0) }
    }
    SettingRow("places", PLACES.filter { it !in hidden }.joinToString(", "), opened, "the places on the rail. one of yours always stays") {
        // A tap passes the place with whether it is hidden now, and a place is lit while it is not
        // hidden.
        Pick(PLACES.map { it to (it !in hidden) }) { Places.show(PLACES[it], PLACES[it] in hidden) }
    }
    // only where there is a tray to close to
    if (Tucked.trayable) SettingRow("closing", if (tray) "to the tray" else "quits", opened, "closing the window keeps ink music in the tray") {
        // Index 1, "to the tray", switches keeping in the tray on.
        Pick(listOf("quits" to !tray, "to the tray" to tray)) { Tucked.choose(it == 1) }
    }
    RowsEnd()
}

/** The artists' photos: as they are, dithered, grain, x-ray, or one of Moving's own looks. */
@Composable
private fun ArtistPrint() {
    val dither by Moving.artistDither.collectAsState()
    val grain by Moving.artistGrain.collectAsState()
    val xray by Moving.artistXray.collectAsState()
    val extra by Moving.artistExtra.collectAsState()
    val words = listOf("as they are", "dither", "grain", "x-ray", "tiles", "dots", "soft dots")
    // The same order ArtistPhoto reads them in: a look of its own, then x-ray, grain, dither.
    val lit = when {
        // With a look of Moving's own, the lit choice is extra's position in words. A value not in
        // words gives -1 and lights nothing. Otherwise the first flag that is set wins, in the
        // order x-ray, grain, dither.
        Moving.artistLook() != null -> words.indexOf(extra)
        xray -> 3
        grain -> 2
        dither -> 1
        else -> 0
    }
    // Each pick sets all three flags, so at most one is on. Indexes 4 to 6 store their word as the
    // extra look, while 0 to 3 pass an empty word. Picking "dots" (5) clears all three flags and
    // passes "dots".
    Pick(words.mapIndexed { i, w -> w to (i == lit) }) {
        Moving.set(artistDither = it == 1, artistGrain = it == 2, artistXray = it == 3)
        Moving.artistExtra(if (it >= 4) words[it] else "")
    }
}

@Composable
private fun SoundPart(opened: Opened) {
    val s by Player.sound.collectAsState()
    val mode by Crossfade.mode.collectAsState()
    val eq by Eq.state.collectAsState()
    // The row reads "exact" when exclusive, else "shared". Then "measured" wins over "even", and
    // neither adds nothing, giving "shared · even" or just "exact".
    SettingRow("sound", listOfNotNull(if (s.exclusive) "exact" else "shared",
        if (s.measured) "measured" else if (s.even) "even" else null).joinToString(" · "), opened,
        content = SettingContents.soundSetting)
    SettingRow("transitions", mode, opened, content = SettingContents.transitionsSetting)
    SettingRow("equalizer", if (eq.on) eq.label else "off", opened, content = SettingContents.equalizerSetting)
    RowsEnd()
}

@Composable
private fun OfflinePart(opened: Opened) {
    val kept by Offline.kept.collectAsState()
    val loved by KeepLoved.on.collectAsState()
    val most by KeepMost.on.collectAsState()
    val n by KeepMost.n.collectAsState()
    val small by Offline.small.collectAsState()
    // Dividing by 1024 * 1024 gives whole megabytes, rounded down: 5,500,000 bytes shows "5 mb".
    // The value is worked out again only when the kept list changes.
    val room = remember(kept) { Offline.bytes() / (1024L * 1024L) }
    BasicText("${kept.size} songs kept on this computer · $room mb", Modifier.padding(bottom = 16.dp), pixel(12.sp, Ink.mid))
    SettingRow("loved songs", if (loved) "kept" else "off", opened, "a song you love is kept offline, and let go when you stop loving it") {
        Pick(listOf("kept" to loved, "off" to !loved)) { KeepLoved.set(it == 0) }
    }
    SettingRow("most played", if (most) "the top $n" else "off", opened, "the songs you play most, kept offline, looked at again each day") {
        // Index 0 is off; index i picks KeepMost.counts[i - 1]. A count is lit only while most is
        // on, so when it is off only "off" is lit.
        Pick(listOf("off" to !most) + KeepMost.counts.map { "top $it" to (most && it == n) }) {
            // A count is stored first, and KeepMost.set(true) is called only when most was off, so
            // changing the count while on doesn't set it again.
            if (it == 0) KeepMost.set(false)
            else { KeepMost.choose(n = KeepMost.counts[it - 1]); if (!most) KeepMost.set(true) }
        }
    }
    SettingRow("kept as", if (small) "small" else "they are", opened, "small copies take far less room, and sound less") {
        // Index 1, "small", switches small copies on.
        Pick(listOf("as they are" to !small, "small" to small)) { Offline.small(it == 1) }
    }
    RowsEnd()
}

@Composable
private fun ListeningPart(opened: Opened) {
    // The kept city is read from disk on first use.
    LaunchedEffect(Unit) { OnTour.start() }
    val radio by Player.radio.collectAsState()
    val mode by Player.radioMode.collectAsState()
    val blocked by Blocked.kept.collectAsState()
    val private by Private.on.collectAsState()
    val place by OnTour.place.collectAsState()
    val skip by SkipTalking.on.collectAsState()
    val discord by Discord.on.collectAsState()
    val brainz by ListenBrainz.account.collectAsState()
    val lastFm by LastFm.account.collectAsState()
    // While similar is on, the row names the radio mode's word.
    SettingRow("similar", if (radio) "from ${mode.word}" else "off", opened, content = SettingContents.similarSetting)
    // The row says "none" only when both blocked lists are empty. Otherwise it gives both counts,
    // a zero one included: "0 artists, 2 songs".
    SettingRow("blocked", if (blocked.artists.isEmpty() && blocked.songs.isEmpty()) "none"
        else "${blocked.artists.size} artists, ${blocked.songs.size} songs", opened, content = SettingContents.blockedSetting)
    SettingRow("private", said(private), opened, content = SettingContents.privateSetting)
    // Only the text before the first comma shows, lowercased: "Lyon, France" reads "lyon".
    SettingRow("on tour", place?.name?.substringBefore(",")?.lowercase() ?: "no city", opened,
        content = SettingContents.tourSetting)
    SettingRow("skip the talking", said(skip), opened, content = SettingContents.skipTalkingSetting)
    SettingRow("discord", said(discord), opened, content = SettingContents.discordSetting)
    SettingRow("listenbrainz", brainz?.user?.lowercase() ?: "not connected", opened,
        content = SettingContents.listenBrainzSetting)
    SettingRow("last.fm", lastFm?.name?.lowercase() ?: "not connected", opened, content = SettingContents.lastFmSetting)
    RowsEnd()
}

/** Settings.KEYS, part by part: the keys, and what they do. */
@Composable
private fun KeysPart() {
    // Each entry pairs a part name with its key and meaning pairs. Each part gets a heading, its
    // rows and a 20dp gap.
    for ((part, keys) in Settings.KEYS) {
        BasicText(part.uppercase(), Modifier.padding(top = 8.dp, bottom = 8.dp), headline(24.sp))
        for ((k, what) in keys) Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            // The key column is fixed at 200dp so the meanings line up.
            BasicText(k, Modifier.width(200.dp), pixel(14.sp))
            BasicText(what, Modifier.weight(1f), pixel(14.sp, Ink.mid))
        }
        Spacer(Modifier.height(20.dp))
    }
}

@Composable
private fun AboutPart(opened: Opened) {
    // In the line below, a blank version or build is dropped on its own. With one, it reads like
    // "version 1.2", and with both blank it reads "a build of your own".
    BasicText("INK MUSIC", style = headline(40.sp))
    // Keys fills both from the build; empty when the build said nothing.
    BasicText(listOfNotNull(Keys.version.takeIf { it.isNotBlank() }?.let { "version $it" },
        Keys.build.takeIf { it.isNotBlank() }?.let { "build $it" }).joinToString(" · ").ifEmpty { "a build of your own" },
        style = pixel(14.sp, Ink.mid))
    BasicText("yours is kept in ${Library.said(Home.dir)}", Modifier.padding(top = 4.dp, bottom = 24.dp), pixel(12.sp, Ink.mid))
    // Backup is the only row here, opening to SettingContents.backupSetting.
    SettingRow("backup", "save, or put back", opened, content = SettingContents.backupSetting)
    RowsEnd()
}
