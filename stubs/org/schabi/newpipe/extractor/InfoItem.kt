/*
 * Stand-in for NewPipe's extractor (not the library): one search or list entry.
 */
package org.schabi.newpipe.extractor

open class InfoItem(val url: String, val name: String, val thumbnails: List<Image>)
