/*
 * Asks for a folder: on Windows through its own folder dialog (WinFolder), elsewhere, or when that
 * fails, through Swing's chooser. picked runs only when a folder was chosen.
 */
package app.ink.music

import java.io.File
import javax.swing.JFileChooser

fun chooseFolder(picked: (File) -> Unit) {
    if (Home.windows) WinFolder.choose("choose a folder", Library.folder, ::swingFolder) { it?.let(picked) }
    else swingFolder()?.let(picked)
}

// Null when the chooser is cancelled.
internal fun swingFolder() = JFileChooser(Library.folder).apply {
    fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
    dialogTitle = "choose a folder"
    if (showOpenDialog(null) != JFileChooser.APPROVE_OPTION) selectedFile = null
}.selectedFile
