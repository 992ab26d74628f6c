/*
 * Describes an offered release: version, notes, download link, file name, optional sums and size.
 */
package app.ink.music

data class Update(
    val version: String,
    val notes: List<String>,
    val url: String,
    val name: String,
    val sums: String?,
    val size: Long,
)
