/*
 * Stand-in for NewPipe's extractor (not the library): a thumbnail, as the program reads it.
 */
package org.schabi.newpipe.extractor

class Image(val url: String, val height: Int, val width: Int)

/** The picture the program's client chose (its largest), of a size not told; none without one. */
internal fun images(url: String?): List<Image> = listOfNotNull(url).map { Image(it, 0, 0) }
