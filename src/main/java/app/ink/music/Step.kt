package app.ink.music

// Steps of the first-run story, in order.
enum class Step { HELLO, PHONE, MUSIC, LIKE }
