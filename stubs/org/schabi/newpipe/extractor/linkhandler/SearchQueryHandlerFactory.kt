/*
 * Stand-in for NewPipe's extractor (not the library): turns a query and its content filters into
 * a handler for SearchInfo.
 */
package org.schabi.newpipe.extractor.linkhandler

class SearchQueryHandler(val searchString: String, val contentFilters: List<String>, val sortFilter: String)

class SearchQueryHandlerFactory {
    fun fromQuery(query: String, contentFilter: List<String>, sortFilter: String) =
        SearchQueryHandler(query, contentFilter, sortFilter)
}
