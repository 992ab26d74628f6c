package app.ink.music

// No content type is set, so every item yields null
fun BecauseYouLovedContentType(items: List<Song>): (Int) -> Any? = { index ->
    items[index]
    null
}
