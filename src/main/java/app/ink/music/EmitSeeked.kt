/*
 * Emits the MPRIS Seeked signal on a D-Bus connection through GLib, carrying the player position
 * times 1,000, since MPRIS positions are in microseconds.
 */
package app.ink.music

import com.sun.jna.Pointer

internal suspend fun emitSeeked(connection: Pointer) {
    // Any failure from the native call is swallowed here.
    runCatching {
        LinuxNowPlaying.gio.g_dbus_connection_emit_signal(
            connection,
            null,
            "/org/mpris/MediaPlayer2",
            "org.mpris.MediaPlayer2.Player",
            "Seeked",
            LinuxNowPlaying.tuple(
                LinuxNowPlaying.gio.g_variant_new_int64(Player.position.value * 1_000),
            ),
            null,
        )
    }
}
