/*
 * Reads the tracks for an EditorsNew id and pairs them with the given name.
 */
package app.ink.music

internal suspend fun editorsNewRead(name: String, id: String): Pair<String, List<InnerTube.Track>> = name to EditorsNew.read(id)
