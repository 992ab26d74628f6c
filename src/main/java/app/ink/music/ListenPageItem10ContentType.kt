/*
 * Adapts a per-item content type function to an index by applying contentType to items[index]; the
 * index must lie within items.
 */
package app.ink.music

private class ListenPageItem10ContentType(
        private val contentType: (Any?) -> Any?,
        private val items: List<Any?>,
    ) : Function1<Int, Any?> {

        override fun invoke(index: Int): Any? = contentType(items[index])
    }
