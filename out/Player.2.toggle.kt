package app.ink.music

    fun toggle() {
        Crossfade.settle()
        if (casting) { Casting.toggle(); return }
        val m = mpv ?: return
        stoppedAt.takeIf { it >= 0 }?.let { jump(it); return }   // nothing is playing, so play means go from here
        val to = volume.value.toDouble()
        // Pause and volume are set off the calling thread, and any pending volume glide is
        // cancelled.
        val pausing = if (easing?.isActive == true) easeTo > 0 else !isPaused()
        easing?.cancel()
        gliding?.cancel()
        easeTo = if (pausing) 0 else 1
        easing = scope.launch {
            m.set("pause", if (pausing) "yes" else "no")
            m.set("volume", to.toString())
        }
    }
