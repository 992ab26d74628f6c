package app.ink.music

// one kind of radio: its key, name, line and the genres it covers
internal class RadioKind(val key: String, val name: String, val line: String, val genres: Set<String>)
