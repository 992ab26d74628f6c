/*
 * Stand-in for NewPipe's extractor (not the library): a thumbnail, as the program reads it.
 */
package org.schabi.newpipe.extractor

class Image(val url: String, val height: Int, val width: Int)
