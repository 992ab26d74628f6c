/*
 * Wraps the home screen's sections and labels as lazy-list items: each extension adds exactly one
 * item to the list it is called on. The two composable values are not items, so a caller places
 * the podcasts button and heart sprite where it likes.
 */
package app.ink.music

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal fun LazyListScope.networkShutItem() {
    item { NetworkShut() }
}

internal fun LazyListScope.frequencyCardItem() {
    item { FrequencyCard() }
}

internal fun LazyListScope.mixItem() {
    item {
        // The trailing lambda passes its argument straight on to TempoMixes.yours.
        MixAt("your music", "MIX YOUR MUSIC",
            "what you play, love and keep, at a tempo, each into the next on the beat") { TempoMixes.yours(it) }
    }
}

internal fun LazyListScope.madeForYouItem() {
    item { MadeForYou() }
}

// the podcasts entry as a word button
internal val podcastsWordItem: @Composable () -> Unit = {
    Word("podcasts", pixel(14.sp, Ink.mid), gap = 8.dp) { Nav.go("podcasts") }
}

internal fun LazyListScope.hereLabelItem() {
    item { Label("here, on this computer") }
}

internal fun LazyListScope.pickedListsItem() {
    item { PickedLists() }
}

internal fun LazyListScope.followingLabelItem() {
    item { Label("following") }
}

internal fun LazyListScope.youtubeLabelItem() {
    item { Label("on youtube music") }
}

/**
 * This draws a HEART sprite in RED at 6.dp.
 */
internal val heartSpriteItem: @Composable () -> Unit = {
    Sprite(HEART, RED, 6.dp)
}
