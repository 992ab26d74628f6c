/*
 * Key function that maps every item to null, whatever its value.
 */
package app.ink.music

private object ListenPageItem11DefaultKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
