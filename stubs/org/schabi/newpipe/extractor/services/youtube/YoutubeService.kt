/*
 * Stand-in for NewPipe's extractor (not the library): YouTube as a service.
 */
package org.schabi.newpipe.extractor.services.youtube

import org.schabi.newpipe.extractor.StreamingService
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandlerFactory

class YoutubeService : StreamingService() {
    override val searchQHFactory = SearchQueryHandlerFactory()
}
