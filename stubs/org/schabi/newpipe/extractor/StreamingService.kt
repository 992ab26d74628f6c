/*
 * Stand-in for NewPipe's extractor (not the library): a service the reads are asked of.
 */
package org.schabi.newpipe.extractor

import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandlerFactory

abstract class StreamingService {
    abstract val searchQHFactory: SearchQueryHandlerFactory
}
