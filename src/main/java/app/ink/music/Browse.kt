/*
 * Opens a web link in the system's browser; where the desktop can't, the platform's opener is
 * asked instead. A link that can't be opened is left unopened.
 */
package app.ink.music

import java.awt.Desktop
import java.net.URI

fun browse(url: String) {
    runCatching {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) Desktop.getDesktop().browse(URI(url))
        else ProcessBuilder(if (Home.mac) "open" else if (Home.windows) "explorer" else "xdg-open", url).start()
    }.onFailure { Log.d("browse: $it") }
}
