/*
 * The program's start: the services that must run before the window, then the window itself.
 */
package app.ink.music

import androidx.compose.ui.window.application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

fun main() {
    // crashes are kept from the very first step; keys before the services that read them
    Crash.start()
    Keys.start()
    LastFm.start(Home.dir)
    ListenBrainz.start(Home.dir)
    Similar.dir = Home.cache
    LookFile.start()
    DotMatrix.start()
    Sorts.start()
    Colours.start()
    Library.start()
    // the history is summed once the library is in, so its plays find their records
    CoroutineScope(Dispatchers.Default).launch { Library.read.first { it }; Listened.read() }
    Server.start()
    Player.start()
    Loved.start()
    KeepLoved.start()
    KeepMost.start()
    Lyrics.start()
    Extensions.start()
    SkipTalking.start()
    Discord.start()
    SetHeard.start()
    AirHeard.start()
    SpotifyFind.start()
    SpotifyShelves.start()
    TubeAccount.start()
    Follows.start()
    Pods.start()
    SyncHub.start()
    // the Linux UI scale is set before AWT starts
    linuxWindow()
    application(content = AppContents.Main.applicationContent)
}
