package app.ink.music

    /** Starts Your Frequency (the Play Your Frequency card). */
    fun start() {
        if (starting.value) return
        starting.value = true
        scope.launch {
            try {
                // With no seed, first keeps its value and nothing starts; the finally resets
                // starting even if firstSeed throws.
                val seed = Radio.firstSeed()
                if (seed != null) { started = System.currentTimeMillis(); first.value = seed.id }
            } finally { starting.value = false }
        }
    }
