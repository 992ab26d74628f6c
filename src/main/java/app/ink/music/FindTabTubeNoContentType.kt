/*
 * Ignores its argument, so every item shares the same null content type.
 */
package app.ink.music

/**
 * Content-type provider that always returns null.
 */
internal object FindTabTubeNoContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
