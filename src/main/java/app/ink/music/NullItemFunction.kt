package app.ink.music

// default per-item value for the page's list: always null
object NullItemFunction : (Any?) -> Void? { override fun invoke(it: Any?) = null }
