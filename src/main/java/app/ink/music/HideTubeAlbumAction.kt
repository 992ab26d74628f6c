/*
 * Wraps marking t's list id as hidden as a no-argument callable.
 */
package app.ink.music

internal class HideTubeAlbumAction(private val t: TubeAlbum) :
    () -> Unit by { HiddenLists.set(TubeAccount.listId(t), true) }
