package app.ink.music

// A bare stream file name or .pls/.m3u playlist.
private val STREAM_FILE = Regex(
    """^[\w.-]+\.(aac|mp3|ogg|opus|flac|m3u8?|pls|aacp)$""",
    RegexOption.IGNORE_CASE
)
