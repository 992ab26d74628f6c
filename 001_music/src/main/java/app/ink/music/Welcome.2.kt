/*
 * Two welcome-flow screens built on StepFrame. PhoneStep makes sure a pairing code has been
 * requested, shows the code and link, and moves on by itself through onPaired once SyncHub reports
 * any peer. MusicStep splits the library's songs into local and server counts and passes them, the
 * folder state, the server account and a shared show-server toggle to the list.
 */
package app.ink.music

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

// The PhoneStep and MusicStep welcome screens.
// Members used here that are declared in the rest of the file:
// private fun musicStepSongs(songs: State<List<Song>>): List<Song>
// @Composable private fun phoneStepBody(paired: Boolean, onSkip: () -> Unit, stepFrame: RowScope)
// @Composable private fun phoneStepLinks(paired: Boolean, link: State<String?>, code: State<String?>)
// @Composable private fun musicStepBody(onNext: () -> Unit, stepFrame: RowScope)
// @Composable private fun musicStepList(files: Int, at: State<*>, server: MutableState<Boolean>, account: State<*>, fromServer: Int)
// @Composable private fun StepFrame(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit, flag: Boolean = ..., content: @Composable () -> Unit)
@Composable private fun PhoneStep(onPaired: () -> Unit, onSkip: () -> Unit, onBack: () -> Unit) {
    // Ensure a pairing code exists up front
    LaunchedEffect(Unit) { if (TubeAccount.code.value == null) TubeAccount.await() }
    val code = TubeAccount.code.collectAsState()
    val link = TubeAccount.link.collectAsState()
    val peers = SyncHub.peers.collectAsState()
    // Any single peer counts as paired, and an empty peer list keeps the screen waiting.
    val paired = peers.value.isNotEmpty()
    // As soon as another device of ours joins, move on by itself
    LaunchedEffect(paired) { if (paired) { kotlinx.coroutines.delay(1400); onPaired() } }
    // If the code still isn't here, ask for it again
    LaunchedEffect(code.value) {
        // This effect is keyed on code.value, so it runs on first composition, where it can
        // overlap the effect above, and again whenever the code changes; it is skipped once a peer
        // exists.
        if (code.value == null && !paired) { kotlinx.coroutines.delay(500); TubeAccount.await() }
    }
    // The title shows PAIRED during the 1400 ms pause before onPaired fires.
    StepFrame(if (paired) "PAIRED" else "ON YOUR PHONE TOO?", onBack,
        { phoneStepBody(paired, onSkip, this) }) {
        phoneStepLinks(paired, link, code)
    }
}

@Composable private fun MusicStep(onBack: () -> Unit, onNext: () -> Unit) {
    val songs = Library.songs.collectAsState()
    val folder = Library.folderAt.collectAsState()
    val server = Server.account.collectAsState()
    // Remembered so the toggle survives recomposition; musicStepList receives it as MutableState
    // and can change it.
    val showServer = remember { mutableStateOf(false) }
    // Each song from musicStepSongs goes into one of the two counts by its server flag: 10 songs
    // with 3 flagged give local 7 and inTheCloud 3.
    val local = musicStepSongs(songs).count { !it.server }
    val inTheCloud = musicStepSongs(songs).count { it.server }

    StepFrame(
        "WHERE'S YOUR MUSIC?",
        onBack,
        { musicStepBody(onNext, this) },
    ) {
        // Arguments are positional, so showServer binds to server and the account state binds to
        // account.
        musicStepList(
            local,
            folder,
            showServer,
            server,
            inTheCloud,
        )
    }
}
