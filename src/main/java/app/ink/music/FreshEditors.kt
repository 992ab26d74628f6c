package app.ink.music

/** `editorsNew` ranked by the current taste. */
private suspend fun freshEditors() = editorsNew(Fresh.taste.value::of)
