/*
 * Keeps the user's icon choice as an index into a list of bundled PNGs, held in a state flow that
 * starts from the saved value. choose updates that flow, saves or deletes the setting file, and
 * calls apply. apply decodes the chosen PNG and sets it on every open window, the dialog root
 * frame and the taskbar. On Linux it also writes or removes a copy of the desktop entry. painter
 * gives Compose a cached image per index, while awt decodes a fresh image on every call.
 */
package app.ink.music

import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.awt.Taskbar
import java.awt.Window
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import java.util.HashMap
import javax.imageio.ImageIO
import javax.swing.JOptionPane
import kotlinx.coroutines.flow.MutableStateFlow
import org.jetbrains.skia.Image

/** The app icon: the default words, or one of the alternatives. The choice persists and is applied
 *  to every window, the taskbar and, on Linux, a private desktop entry. */
object DeskIcon {
    // name → the PNG resource it is.
    val CHOICES = listOf("words" to "/ink-music.png", "drop" to "/ink-music-drop.png", "dithered" to "/ink-music-dither.png")

    // The choice persists in the home directory. Anything unreadable reads as the default; out-of-range values are clamped.
    private val file get() = File(Home.dir, "icon")
    /**
     * Worked example: a saved "7" is clamped to 2 and a saved "-1" to 0.
     */
    val chosen = MutableStateFlow(runCatching { file.readText().trim().toInt() }.getOrDefault(0).coerceIn(0, CHOICES.size - 1))

    /**
     * Keyed by choice index and filled lazily by painter; entries are never evicted, so each PNG
     * is decoded at most once.
     */
    private val painters = HashMap<Int, BitmapPainter>()

    /**
     * Re-reads the resource on every call; a missing resource throws through the !! assertion.
     */
    private fun bytes(i: Int) = Ink::class.java.getResourceAsStream(CHOICES[i].second)!!.use { it.readBytes() }

    /** Decoded from the PNG bytes and cached per choice. */
    fun painter(i: Int): BitmapPainter = painters.getOrPut(i) { BitmapPainter(Image.makeFromEncoded(bytes(i)).toComposeImageBitmap()) }
    fun awt(i: Int = chosen.value): BufferedImage = ImageIO.read(ByteArrayInputStream(bytes(i)))

    /** Chooses, persists (the default removes the saved choice) and applies. */
    fun choose(i: Int) { chosen.value = i; runCatching { if (i == 0) file.delete() else file.writeText("$i") }; apply() }

    /** Hand the chosen icon to every open window, the option pane's root frame, the taskbar and,
     *  on Linux, the desktop entry. */
    fun apply(): Result<Unit> = runCatching {
        // Decoded once here and shared by every target below; any exception stops the remaining
        // steps and comes back as a failed Result.
        val img = awt()
        Window.getWindows().forEach { it.iconImages = listOf(img) }
        JOptionPane.getRootFrame().iconImage = img
        if (Taskbar.isTaskbarSupported() && Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_IMAGE))
            Taskbar.getTaskbar().iconImage = img
        // linuxEntry wraps its own work in runCatching, so its failures never reach this Result.
        if (Home.linux) linuxEntry(chosen.value)
    }

    /** On Linux a window's taskbar icon is looked up in the desktop files rather than taken from the
     *  window. So an off-default choice gets a private copy of the installed entry with the icon
     *  swapped, written under the user's applications directory; choosing the default removes it. */
    private fun linuxEntry(i: Int) = runCatching {
        // File name of the installed desktop entry, and of the private copy.
        val name = "ink-music-ink_music.desktop"
        // Falls back to the XDG default of ~/.local/share when the variable is unset.
        val s = System.getenv("XDG_DATA_HOME") ?: "${System.getProperty("user.home")}/.local/share"
        val apps = File(s, "applications"); val mine = File(apps, name)
        // Marks the copy as ours, so only our own copy is ever removed.
        val ours = "# ink music: the icon chosen in its settings (choosing the words takes this copy away)"
        if (i == 0) { if (mine.isFile && ours in mine.readText()) mine.delete(); return@runCatching Unit }
        // The installed entry to copy from: the first of these that exists.
        val src = listOf("/usr/local/share/applications", "/usr/share/applications", "/opt/ink-music/lib")
            .map { File(it, name) }.firstOrNull { it.isFile } ?: return@runCatching Unit
        // One PNG per choice name, for example icon-drop.png; the entry's Icon= line must point at
        // a real file path.
        val png = File(Home.dir, "icon-${CHOICES[i].first}.png"); val b = bytes(i)
        // Skips the write when the bytes already match, so repeated applies do not touch the disk.
        if (!png.isFile || !png.readBytes().contentEquals(b)) png.writeBytes(b)
        // The installed entry with Icon= pointing at the extracted PNG; rewritten only when it changed.
        val text = src.readLines().joinToString("\n", "$ours\n", "\n") { if (it.startsWith("Icon=")) "Icon=${png.absolutePath}" else it }
        if (!mine.isFile || mine.readText() != text) {
            // Writing to a hidden temporary file and then renaming it replaces the entry in one
            // step, rather than leaving a half-written file for the desktop to read.
            apps.mkdirs(); val tmp = File(apps, ".$name.tmp"); tmp.writeText(text); tmp.renameTo(mine)
        }
    }
}
