package app.ink.music

        scope.launch {
            val ok = ready.await()
            done()
            if (ok) {
                // Collecting never returns, so each Player.now value is fully handled, cover
                // included, before the next one.
                Player.now.collect { show(it) }
            }
        }
