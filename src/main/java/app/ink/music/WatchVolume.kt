/*
 * Collects the player's volume, turning each emitted value into a Volume change.
 */
package app.ink.music

internal suspend fun watchVolume(): Nothing =
    Player.volume.collect(VolumeChangeCollector)
