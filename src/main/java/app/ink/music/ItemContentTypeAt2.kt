/*
 * Same lookup as ItemContentTypeAt, applying contentType to items[index].
 */
package app.ink.music

internal class ItemContentTypeAt2(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
