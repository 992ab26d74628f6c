/*
 * Wraps swingFolder() as a function object that calls it anew on each invoke.
 */
package app.ink.music

import java.io.File

private object SwingFolder : () -> File {
    override fun invoke(): File = swingFolder()
}
