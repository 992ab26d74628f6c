/*
 * Runs endlessly, reading the player's current output device and setting it on any deck whose
 * audio-device property differs.
 */
package app.ink.music

import kotlinx.coroutines.delay

// Watch for the default audio output changing (e.g. plugging headphones)
// and retarget every deck to it. Polls every 3 seconds, ignoring failures.
internal suspend fun watchDeviceLoop() {
    delay(300)
    while (true) {
        // An exception from any deck ends this pass early, so later decks wait for the next poll.
        runCatching {
            val want = Player.deviceNow()
            for (m in Player.decks) {
                if (m.get("audio-device") != want) {
                    m.set("audio-device", want)
                    Log.d("output: $want")
                }
            }
        }
        delay(3000)
    }
}
