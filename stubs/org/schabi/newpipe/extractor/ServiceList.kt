/*
 * Stand-in for NewPipe's extractor (not the library): the services, of which the program uses YouTube.
 */
package org.schabi.newpipe.extractor

import org.schabi.newpipe.extractor.services.youtube.YoutubeService

object ServiceList {
    @JvmField val YouTube = YoutubeService()
}
