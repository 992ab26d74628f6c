package app.ink.music

        scope.launch {
            val found = if (frequency) YourFrequency.fill(seeds, queued) else Radio.fill(seeds, queued, q.take(idx + 1), radioMode.value)
            // a newer tuning or a moved queue makes this result stale
            if (tunedNow != tuning) return@launch
            if (sitting) YourFrequency.starting.value = false
            // The result is dropped if nothing was found or the queue's tail has changed.
            if (found.isEmpty() || _queue.value.lastOrNull()?.id != last.id) return@launch
            val m = mpv ?: return@launch
            found.forEach { m.command("loadfile", where(it), "append") }
            fromRadio += found.map { it.id }
            _queue.value = _queue.value + found
            keep()
        }
