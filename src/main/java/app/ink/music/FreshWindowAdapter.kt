/*
 * On gaining focus, Library.freshen runs before Fresh.opened; losing focus only calls Fresh.away.
 */
package app.ink.music

import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

object FreshWindowAdapter : WindowAdapter() {
    override fun windowGainedFocus(e: WindowEvent) {
        Library.freshen()
        Fresh.opened()
    }

    override fun windowLostFocus(e: WindowEvent) { Fresh.away() }
}
