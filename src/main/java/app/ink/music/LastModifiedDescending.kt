/*
 * Sorts files so that the most recently modified come first.
 */
package app.ink.music

/** Newest first, by last-modified time. */
internal object LastModifiedDescending : Comparator<java.io.File> {
    /**
     * Missing files report 0 and therefore sort last.
     */
    override fun compare(a: java.io.File, b: java.io.File): Int =
        b.lastModified().compareTo(a.lastModified())
}
