package app.ink.music

/** How wide the window is. */
enum class Frame { WIDE, MIDDLE, NARROW }
