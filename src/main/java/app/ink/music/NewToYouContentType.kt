package app.ink.music

// No content type is set, so every item yields null
fun NewToYouContentType(list: List<Any>): (Int) -> Any? = { i ->
    list[i]
    null
}
