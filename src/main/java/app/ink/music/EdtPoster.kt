package app.ink.music

import javax.swing.SwingUtilities

// Runs the given callback on the Swing event dispatch thread.
class EdtPoster { fun post(r: () -> Unit) = SwingUtilities.invokeLater { r() } }
