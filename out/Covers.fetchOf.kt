    /**
     * Tries in order: the studio swap, remote bytes, then the found lookup. Only tube songs record
     * a miss, so a local or server album that failed is asked again on the next call.
     */
    private suspend fun fetchOf(given: Song, px: Int): Cover? = withContext(Dispatchers.IO) {
        val song = studio(given)
        // Returns early only when no swap happened and there is no art; a swapped song always
        // carries art.
        if (song === given && song.art == null) return@withContext null
        remote(song, px)?.let { bytes ->
            return@withContext Cover(song.albumId, banner(bytes))
        }
        found(song, px)?.let { return@withContext Cover(song.albumId, banner(it)) }
        if (song.tube) {
            missed[song.albumId] = System.currentTimeMillis()
            if (song.albumId !in none) none.add(song.albumId)
        }
        null
    }

