/*
 * Stand-in for NewPipe's extractor (not the library): a search and what it found. This stand-in
 * can't read YouTube, so getInfo always throws.
 */
package org.schabi.newpipe.extractor.search

import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.StreamingService
import org.schabi.newpipe.extractor.exceptions.cannotRead
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler

class SearchInfo(val relatedItems: List<InfoItem>) {
    companion object {
        @JvmStatic
        fun getInfo(service: StreamingService, query: SearchQueryHandler): SearchInfo =
            cannotRead("search \"${query.searchString}\"")
    }
}
