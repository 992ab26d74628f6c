/*
 * Declares two integer limits as compile-time constants shared across the package.
 */
package app.ink.music

const val LIKED_MOST = 10_000
const val UPLOADS_MOST = 100_000
