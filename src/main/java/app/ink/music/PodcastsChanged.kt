/*
 * Reloads podcasts by calling load on Pods.
 */
package app.ink.music

private suspend fun Pods.reloadPodcasts() = load()
