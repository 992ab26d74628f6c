/*
 * Returns a handler that opens the artist page using the entry's artist name and id.
 */
package app.ink.music

fun NewToYouArtistClick(open: (Page) -> Unit, n: Discover.New): () -> Unit = { open(Page.Artist(n.artist.name, n.artist.id)) }
