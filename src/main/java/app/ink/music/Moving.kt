/*
 * Holds the cover and artist-canvas look and motion settings as flows that the UI can observe. The
 * public setters change the flows and then call LookFile.save, while the internal put and
 * putArtistExtra change only the flows. The artist canvas pick is stored as a word, which
 * artistLook turns into a Look.
 */
package app.ink.music

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Motion and look settings for the cover and the artist canvas.
 */
object Moving {
    /** The looks that may be chosen for the cover. */
    val coverLooks = listOf(
        Look.DITHER, Look.PIXELS, Look.DOTS, Look.SOFTDOTS, Look.BLUR, Look.XRAY,
    )

    /** Whether motion is on. */
    private val _on = MutableStateFlow(true)
    val on: StateFlow<Boolean> = _on

    /** The single chosen cover look (null = none). */
    private val _cover = MutableStateFlow<Look?>(null)
    /**
     * Null means no cover look. Because set takes null as a real value, passing cover = null
     * clears the look.
     */
    val cover: StateFlow<Look?> = _cover

    /** The artist canvas's own effects. */
    private val _canvasOn = MutableStateFlow(true)
    val canvasOn: StateFlow<Boolean> = _canvasOn
    private val _artistVideo = MutableStateFlow(true)
    val artistVideo: StateFlow<Boolean> = _artistVideo
    private val _artistDither = MutableStateFlow(true)
    val artistDither: StateFlow<Boolean> = _artistDither
    private val _artistGrain = MutableStateFlow(false)
    val artistGrain: StateFlow<Boolean> = _artistGrain
    private val _artistXray = MutableStateFlow(false)
    val artistXray: StateFlow<Boolean> = _artistXray
    /** The artist canvas's own look pick, independent of the cover look (empty = none). */
    private val _artistExtra = MutableStateFlow("")
    val artistExtra: StateFlow<String> = _artistExtra

    /** Set the artist canvas's own look pick (empty = none) and keep it across restarts. */
    fun artistExtra(word: String) {
        // Any word is accepted here. artistLook maps only tiles, dots and soft dots to a look, and
        // every other word, including the empty one, gives null.
        _artistExtra.value = word
        LookFile.save()
    }

    /** Set the artist canvas pick without saving the look file. */
    internal fun putArtistExtra(word: String) {
        _artistExtra.value = word
    }

    /** The look for the artist canvas's own pick, or null when there is none. */
    fun artistLook(): Look? = when (_artistExtra.value) {
        "tiles" -> Look.PIXELS; "dots" -> Look.DOTS; "soft dots" -> Look.SOFTDOTS
        else -> null
    }

    /**
     * Each parameter defaults to its current value, so a caller passes only the flags it changes,
     * for example set(cover = Look.BLUR).
     */
    fun set(on: Boolean = _on.value, cover: Look? = _cover.value, canvasOn: Boolean = _canvasOn.value,
            artistVideo: Boolean = _artistVideo.value, artistDither: Boolean = _artistDither.value,
            artistGrain: Boolean = _artistGrain.value, artistXray: Boolean = _artistXray.value) {
        // Apply the flags, then save them to the look file.
        put(on, cover, canvasOn, artistVideo, artistDither, artistGrain, artistXray)
        LookFile.save()
    }

    /** Set the motion flags on their flows without saving the look file. */
    internal fun put(on: Boolean, cover: Look?, canvasOn: Boolean,
                     artistVideo: Boolean, artistDither: Boolean,
                     artistGrain: Boolean = false, artistXray: Boolean = false) {
        // Unlike set, put defaults grain and xray to false, so a caller that leaves them out
        // clears those flags instead of keeping them.
        _on.value = on; _cover.value = cover
        _canvasOn.value = canvasOn; _artistVideo.value = artistVideo; _artistDither.value = artistDither
        _artistGrain.value = artistGrain; _artistXray.value = artistXray
    }
}
