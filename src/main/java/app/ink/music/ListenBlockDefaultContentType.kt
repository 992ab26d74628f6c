/*
 * Content-type function that returns null for every item, so all items share one type.
 */
package app.ink.music

val ListenBlockDefaultContentType: (Any?) -> Any? = { null }
