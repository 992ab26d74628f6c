/*
 * The actions and art of the tiles in the lists grid: each builds, for one list, the lambda a tile
 * keeps for it. Own lists open, play, shuffle, duplicate, save as a file, rename and delete; a
 * server playlist of yours renames on the server; followed albums and playlists show their covers.
 */
package app.ink.music

import androidx.compose.runtime.Composable

internal fun openMine(open: (Page) -> Unit, m: HereLists.Mine): () -> Unit = { open(Page.List(m.id, m.name)) }

internal fun playMine(m: HereLists.Mine): () -> Unit = { Player.play(m.songs) }

internal fun shuffleMine(m: HereLists.Mine): () -> Unit = { Player.play(m.songs.shuffled()) }

internal fun duplicateMine(p: Server.Playlist): () -> Unit = { duplicateAsYours(p) }

internal fun saveMine(m: HereLists.Mine): () -> Unit = { ListOut.save(m.name, "inkmusic", ListOut.inkmusic(m.name, m.songs)) }

internal fun deleteMine(m: HereLists.Mine): () -> Unit = { HereLists.delete(m.id) }

internal fun renameMine(m: HereLists.Mine): (String) -> Unit = { HereLists.rename(m.id, it) }

internal fun mineContent(m: HereLists.Mine): @Composable () -> Unit = { Mosaic(m.songs, m.name) }

// Renames a server playlist of yours.
internal fun ListsTilesPlaylistMine(p: Server.Playlist, name: String) = renameList(p.id, name)

// A server playlist's art: its name, lettered.
@Composable
internal fun ListsTilesPlaylistContent(p: Server.Playlist) = Lettered(p.name)

// A followed album or playlist's art: its cover.
@Composable
internal fun ListsTilesAlbumContent(a: TubeAlbum) = TubeCover(a)
