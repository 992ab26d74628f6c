/*
 * Converts dropped files into songs, then adds them under list id.
 */
package app.ink.music

import java.io.File

private suspend fun addDroppedSongs(id: String, files: List<File>) {
    HereLists.add(id, Dropped.songsOf(files))
}
