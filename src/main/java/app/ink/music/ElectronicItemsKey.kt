/*
 * Turns a per-item key function into an index-based one, and an index outside items throws.
 */
package app.ink.music

class ElectronicItemsKey<T>(
  private val key: (T) -> Any?,
  private val items: List<T>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}
