/*
 * Hands a block to the window's event thread, so Casting's found speakers and its links are only
 * changed on one thread, whichever thread heard from the network.
 */
package app.ink.music

import java.awt.EventQueue

class MainPoster {
    fun post(block: () -> Unit) = EventQueue.invokeLater(block)
}
