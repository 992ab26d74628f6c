/*
 * Puts a piece of text on the system clipboard, for the menus' "copy" entries.
 */
package app.ink.music

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

fun copyText(text: String) {
    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
}
