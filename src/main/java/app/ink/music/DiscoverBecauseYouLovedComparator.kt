/*
 * Orders songs by ascending id, and songs with equal ids compare as equal.
 */
package app.ink.music

import java.util.Comparator

data object DiscoverBecauseYouLovedComparator : Comparator<Song> by compareBy(Song::id)
