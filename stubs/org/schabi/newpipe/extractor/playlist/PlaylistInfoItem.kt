/*
 * Stand-in for NewPipe's extractor (not the library): a playlist or album found by a search.
 */
package org.schabi.newpipe.extractor.playlist

import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.InfoItem

class PlaylistInfoItem(url: String, name: String, thumbnails: List<Image>, val uploaderName: String?) :
    InfoItem(url, name, thumbnails)
