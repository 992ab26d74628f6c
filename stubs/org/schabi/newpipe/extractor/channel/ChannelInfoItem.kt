/*
 * Stand-in for NewPipe's extractor (not the library): a channel found by a search.
 */
package org.schabi.newpipe.extractor.channel

import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.InfoItem

class ChannelInfoItem(url: String, name: String, thumbnails: List<Image>) : InfoItem(url, name, thumbnails)
