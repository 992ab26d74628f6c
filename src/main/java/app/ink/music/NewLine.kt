package app.ink.music

/** One line of news: its key, title, what it says, and what a tap does. */
class NewLine(val key: String, val title: String, val said: String, val go: () -> Unit)
