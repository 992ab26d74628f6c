/*
 * A key selector that returns null for every item, whatever the item is.
 */
package app.ink.music

object ElectronicItemsNullKey : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
