/*
 * Asks for files through the system's file dialog, several at once. picked runs only when files
 * were chosen.
 */
package app.ink.music

import java.awt.FileDialog
import java.awt.Frame
import java.io.File

fun chooseFiles(picked: (List<File>) -> Unit) {
    val d = FileDialog(null as Frame?, "add files", FileDialog.LOAD).apply { isMultipleMode = true }
    // The dialog is modal, so files is read once it has closed; it is empty when cancelled.
    d.isVisible = true
    d.files.toList().takeIf { it.isNotEmpty() }?.let(picked)
}
