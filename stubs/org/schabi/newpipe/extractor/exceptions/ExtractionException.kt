/*
 * Stand-in for NewPipe's extractor (not the library): the error every read of this stand-in ends in.
 */
package org.schabi.newpipe.extractor.exceptions

open class ExtractionException(message: String) : Exception(message)

/** What each read throws: this build holds no extractor that could read YouTube. */
internal fun cannotRead(what: String): Nothing =
    throw ExtractionException("$what: the NewPipe extractor is not part of this build")
