/*
 * Stand-in for NewPipe's extractor (not the library): the error a read of this stand-in ends in
 * when YouTube can't be asked or gives nothing.
 */
package org.schabi.newpipe.extractor.exceptions

open class ExtractionException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** Runs a read of [what]; what it throws, or a read of nothing, ends in an ExtractionException. */
internal inline fun <T : Any> reading(what: String, read: () -> T?): T =
    try { read() } catch (e: Exception) { throw ExtractionException("$what: $e", e) }
        ?: throw ExtractionException("$what: youtube gave nothing")
