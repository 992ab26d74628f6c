/*
 * Stand-in for NewPipe's extractor (not the library): a video found by a search or in a list.
 */
package org.schabi.newpipe.extractor.stream

import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.InfoItem

class StreamInfoItem(
    url: String, name: String, thumbnails: List<Image>,
    val uploaderName: String?, val duration: Long,
) : InfoItem(url, name, thumbnails)
