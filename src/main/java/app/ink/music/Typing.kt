package app.ink.music

// whether keystrokes are currently meant for text input
object Typing { @Volatile var on = false }
