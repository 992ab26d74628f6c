/*
 * Holds small accessors that read or assign one Compose State or MutableState value each, used by
 * the listen page, its tiles and the know-me and rename forms. Two functions hold real logic.
 * listenPageOpenPick resolves a pick on the caller's coroutine scope, opening a record page or
 * else playing a matching song. knowMeGo rejects blank or repeated submissions, marks the form
 * busy, clears any earlier message and hands the name to Fresh.bringIn.
 */
package app.ink.music

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * When a getter like this runs during composition, reading value registers a read, so the caller
 * recomposes when the held value is replaced.
 */
private fun listenPageLambda2(heard: State<Listening>): Listening {
    return heard.value
}

private fun listenPageLambda3(seed: State<Long>): Long {
    return seed.value
}

private fun listenPageLambda4(account: State<Server.Account>): Server.Account {
    return account.value
}

private fun listenPageLambda5(weeks: State<List<Weekly.Week>>): List<Weekly.Week> {
    return weeks.value
}

private fun listenPageLambda6(lists: State<List<Server.Playlist>>): List<Server.Playlist> {
    return lists.value
}

private fun listenPageLambda17(newest: State<List<Album>>): List<Album> {
    return newest.value
}

private fun listenPageLambda20(mixesAll: State<List<Mixes.Mix>>): List<Mixes.Mix> {
    return mixesAll.value
}

private fun listenPageLambda22(tubeMixes: State<List<TubeAlbum>>): List<TubeAlbum> {
    return tubeMixes.value
}

private fun listenPageLambda23(spotifyHome: State<List<SpotifyHome.Section>>): List<SpotifyHome.Section> {
    return spotifyHome.value
}

private fun listenPageLambda24(spotifyPass: State<SpotifyCanvas.Pass>): SpotifyCanvas.Pass {
    return spotifyPass.value
}

private fun listenPageLambda27(tubeLists: State<List<TubeAlbum>>): List<TubeAlbum> {
    return tubeLists.value
}

/**
 * This accessor and listenPageLambda66 are internal rather than private, so other files in the
 * module can call them.
 */
internal fun listenPageLambda28(liked: State<List<Song>>): List<Song> {
    return liked.value
}

private fun listenPageLambda29(tubeRecords: State<List<TubeAlbum>>): List<TubeAlbum> {
    return tubeRecords.value
}

private fun listenPageLambda30(tubeArtists: State<List<TubeArtist>>): List<TubeArtist> {
    return tubeArtists.value
}

private fun listenPageLambda32(keptIds: State<Set<String>>): Set<String> {
    return keptIds.value
}

private fun listenPageLambda35(onRepeat: State<List<Song>>): List<Song> {
    return onRepeat.value
}

private fun listenPageLambda38(update: State<Update>): Update {
    return update.value
}

private fun listenPageLambda39(shut: State<Boolean>): Boolean {
    return shut.value
}

private fun listenPageLambda42(friday: State<Curation.Week>): Curation.Week {
    return friday.value
}

private fun listenPageLambda44(freshReleases: State<FreshReleases.Fresh>): FreshReleases.Fresh {
    return freshReleases.value
}

private fun listenPageLambda45(brought: State<List<Brought>>): List<Brought> {
    return brought.value
}

private fun listenPageLambda46(finds: State<Map<Finds.Kind, Finds.Week>>): Map<Finds.Kind, Finds.Week> {
    return finds.value
}

/**
 * listenPageLambda50 is the matching setter; assigning a new value notifies every reader of
 * knowMeShut.
 */
private fun listenPageLambda49(knowMeShut: MutableState<Boolean>): Boolean {
    return knowMeShut.value
}

private fun listenPageLambda50(knowMeShut: MutableState<Boolean>, z: Boolean) {
    knowMeShut.value = z
}

private fun listenPageLambda53(taste: State<Taste>): Taste {
    return taste.value
}

private fun listenPageLambda54(visit: State<Int>): Int {
    return visit.value
}

/**
 * A null result means no sinceAt time is held, and callers must handle that case.
 */
private fun listenPageLambda55(sinceAt: State<Long?>): Long? {
    return sinceAt.value
}

private fun listenPageLambda58(firstHeard: State<History.Heard>): History.Heard {
    return firstHeard.value
}

private fun listenPageLambda59(made: State<List<Discover.Mix>>): List<Discover.Mix> {
    return made.value
}

private fun listenPageLambda60(because: State<Pair<Song, List<Song>>>): Pair<Song, List<Song>> {
    return because.value
}

private fun listenPageLambda62(episodes: State<List<Song>>): List<Song> {
    return episodes.value
}

internal fun listenPageLambda66(mixtapes: State<List<Pair<Song, String>>>): List<Pair<Song, String>> {
    return mixtapes.value
}

// Opens the pick's record when it has one, otherwise plays the matching song.
private fun listenPageOpenPick(
    mixScope: CoroutineScope,
    open: (Page) -> Unit,
    p: Picks.Shown
): Job {
    // launch returns at once, so the caller is not blocked by the lookups and gets a Job it can
    // cancel.
    return mixScope.launch {
        // Picks.record is consulted only for picks flagged as records; any other pick gives null
        // straight away.
        val album: TubeAlbum? = if (p.pick.record) Picks.record(p.pick) else null
        // A null album, from a non-record pick or a failed record lookup, falls through to the
        // song search.
        if (album != null) {
            open(Page.Tube(album))
            // Returning here keeps a record pick from also starting playback.
            return@launch
        }
        // The song is matched by title and artist and played as a one-song list; if nothing
        // matches, nothing is opened or played.
        Picks.song(p.pick.title, p.pick.artist)?.let { s: Song ->
            Player.play(listOf(s))
        }
    }
}

private fun mixTileLambda1(pic: State<Song>): Song {
    return pic.value
}

private fun sinceYouWereHereLambda0_0_1(over: State<Boolean>): Boolean {
    return over.value
}

private fun knowMeLambda1(where: MutableState<String?>): String? {
    return where.value
}

/**
 * The parameter is a non-null String although where holds String?, so this setter can never store
 * null.
 */
private fun knowMeLambda2(where: MutableState<String?>, s: String) {
    where.value = s
}

private fun knowMeLambda4(name: MutableState<String>): String {
    return name.value
}

private fun knowMeLambda5(name: MutableState<String>, s: String) {
    name.value = s
}

private fun knowMeLambda7(bringing: MutableState<Boolean>): Boolean {
    return bringing.value
}

private fun knowMeLambda8(bringing: MutableState<Boolean>, z: Boolean) {
    bringing.value = z
}

private fun knowMeLambda10(said: MutableState<String?>): String? {
    return said.value
}

private fun knowMeLambda11(said: MutableState<String?>, s: String?) {
    said.value = s
}

private fun knowMeGo(
    bringing: MutableState<Boolean>,
    name: MutableState<String>,
    said: MutableState<String?>,
    where: MutableState<String?>
) {
    // A true bringing flag blocks a second submission; isBlank rejects both an empty name and a
    // whitespace-only one such as "  ".
    if (knowMeLambda7(bringing) || knowMeLambda4(name).isBlank()) {
        return
    }
    // where is read before any state changes. Only the exact string "listenbrainz" makes the
    // second argument true; null or any other value gives false.
    val v = knowMeLambda1(where)
    // Setting bringing before the call closes the guard above, so a repeat tap during the request
    // returns early.
    knowMeLambda8(bringing, true)
    // Clearing said removes a message left over from an earlier attempt.
    knowMeLambda11(said, null)
    // Each Brought the callback receives goes to knowMeGoLambda12 together with the same bringing,
    // where and said holders changed here.
    Fresh.bringIn(knowMeLambda4(name), v == "listenbrainz", { brought: Brought ->
        knowMeGoLambda12(bringing, where, said, brought)
    })
}

internal fun newFromYoursLambda0_0_0_1_1(art: State<String?>): String? {
    return art.value
}

internal fun pickedForYouLambda0(taste: State<Taste>): Taste {
    return taste.value
}

private fun listRowLambda2(renaming: MutableState<Boolean>): Boolean {
    return renaming.value
}

private fun listRowLambda3(renaming: MutableState<Boolean>, z: Boolean) {
    renaming.value = z
}

private fun listRowLambda4(picked: State<Set<String>>): Set<String> {
    return picked.value
}

/**
 * A TextFieldValue carries text, selection and composition together, so reads and writes of the
 * rename field keep the cursor with the text.
 */
private fun renameField_vHmCa5Y_lambda1(valueState: MutableState<TextFieldValue>): TextFieldValue {
    return valueState.value
}

private fun renameField_vHmCa5Y_lambda2(
    valueState: MutableState<TextFieldValue>,
    value: TextFieldValue
) {
    valueState.value = value
}

private fun renameField_vHmCa5Y_lambda5(had: MutableState<Boolean>): Boolean {
    return had.value
}

private fun renameField_vHmCa5Y_lambda6(had: MutableState<Boolean>, z: Boolean) {
    had.value = z
}

private fun renameField_vHmCa5Y_lambda8(over: MutableState<Boolean>): Boolean {
    return over.value
}

private fun renameField_vHmCa5Y_lambda9(over: MutableState<Boolean>, z: Boolean) {
    over.value = z
}
