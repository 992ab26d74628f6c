/*
 * The entries of the lists grid: here lists, server playlists and followed albums side by side,
 * each tile casting its entry to the kind it draws.
 */
package app.ink.music

typealias ListItem = Any
