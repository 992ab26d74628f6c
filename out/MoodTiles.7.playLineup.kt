package app.ink.music

            Word("PLAY THE LINEUP", headline(24.sp), Modifier, 8.dp) {
                scope.launch {
                    // Clearing the message first hides any earlier error while the request runs.
                    // Success keeps it null, and failure replaces it with the liveSaid text.
                    said.value = null
                    Channels.playPlaylist(f.playlist, playlistLine(f))
                        .onSuccess { said.value = null }
                        .onFailure { said.value = liveSaid(it) }
                }
            }
