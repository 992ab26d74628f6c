package app.ink.music

        // The settings are written on the IO scope, and a failed write is ignored.
        scope.launch {
            runCatching {
                soundFile.writeText(
                    JSONObject().put("device", to.device).put("exclusive", to.exclusive).put("even", to.even)
                        .put("measured", to.measured).put("target", to.target).toString()
                )
            }
        }
