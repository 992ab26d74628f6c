/*
 * A null check that findArtistInfo uses as the predicate for its flow search.
 */
package app.ink.music

internal fun ArtistInfo?.exists() = this != null
