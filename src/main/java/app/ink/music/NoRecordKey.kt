/*
 * Fits the album content-type slot, so every album tile shares one null type.
 */
package app.ink.music

/**
 * Yields null for every album.
 */
internal object NoRecordKey : (Album) -> Any? {
    override fun invoke(it: Album): Any? = null
}
