/*
 * Content-type function that returns null for any item, so every item shares one type.
 */
package app.ink.music

val ListenArtistDefaultContentType: (Any?) -> Any? = { null }
