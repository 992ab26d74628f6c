/*
 * Every two seconds, reads the current audio device and switches any deck whose audio-device
 * differs to it.
 */
package app.ink.music

    private fun watchDevice() {
        // A call while deviceWatch is already set starts no second loop.
        if (deviceWatch == null) deviceWatch = scope.launch {
            while (true) {
                delay(2000)
                val d = deviceNow()
                decks.forEach { if (it.get("audio-device") != d) it.set("audio-device", d) }
            }
        }
    }
