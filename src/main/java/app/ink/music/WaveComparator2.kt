package app.ink.music
