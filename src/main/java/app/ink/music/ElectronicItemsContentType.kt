/*
 * Works like ElectronicItemsKey, turning a per-item content-type function into an index-based one.
 */
package app.ink.music

class ElectronicItemsContentType<T>(
  private val contentType: (T) -> Any?,
  private val items: List<T>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
