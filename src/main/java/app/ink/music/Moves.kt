/*
 * Decides whether animation should be reduced. A saved choice of full or less wins, and auto falls
 * back to a one-time query of the operating system. The choice is kept in a file and exposed as a
 * flow, and set rewrites or deletes that file before recomputing the less flow through decide.
 */
package app.ink.music

import com.sun.jna.Native
import com.sun.jna.ptr.IntByReference
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Whether to cut down on animation (reduced motion). The user's choice (full/less/auto) is saved
 * in the Home directory; auto follows what the operating system says.
 */
object Moves {
    /**
     * Holds full or less when the user picked one; when the file is absent, the choice is auto.
     */
    private val file = File(Home.dir, "motion")
    const val FULL = "full"
    const val LESS = "less"
    const val AUTO = "auto"

    /** The user's chosen mode (Auto by default: follow the OS). */
    private val _chosen = MutableStateFlow(runCatching { file.readText().trim() }.getOrNull()?.takeIf { it == FULL || it == LESS } ?: AUTO)
    val chosen: StateFlow<String> = _chosen

    /** What the operating system says about motion. Read once (on demand). */
    val systemSaysLess: Boolean by lazy { runCatching { system() }.getOrDefault(false) }

    /**
     * This must stay below the file and _chosen declarations, because decide reads _chosen.value
     * while the object is being initialised.
     */
    private val _less = MutableStateFlow(decide())
    val less: StateFlow<Boolean> = _less

    /** Set the choice, saving it to the file (auto removes the file). */
    fun set(choice: String) {
        // A failed write or delete is swallowed, so the choice still changes in memory but may not
        // survive a restart.
        runCatching {
            if (choice == AUTO) file.delete() else file.writeText(choice)
        }
        _chosen.value = choice
        _less.value = decide()
    }

    private fun decide(): Boolean =
        when (_chosen.value) {
            FULL -> false
            LESS -> true
            else -> systemSaysLess
        }

    /**
     * Error output is merged into the result, so a failing command returns its error text, which
     * never equals the values the callers compare against.
     */
    private fun run(vararg cmd: String): String =
        ProcessBuilder(*cmd)
            .redirectErrorStream(true)
            .start()
            .inputStream
            .bufferedReader()
            .use { it.readText().trim() }

    /** Asks the operating system whether it wants reduced motion. */
    private fun system(): Boolean =
        when {
            Home.mac ->
                run("defaults", "read", "com.apple.universalaccess", "reduceMotion") == "1"
            Home.windows -> {
                // SystemParametersInfoW(SPI_GETCLIENTAREAANIMATION, …): a nonzero value means
                // animations are allowed.
                val kernel = Native.load("user32", User32::class.java)
                val out = IntByReference()
                // If the call fails it returns false, which counts as not reduced.
                kernel.SystemParametersInfoW(0x1042, 0, out, 0) && out.value == 0
            }
            else -> {
                // KDE: kdeglobals AnimationDurationFactor=0 means animations are off. Otherwise
                // GNOME's enable-animations setting decides.
                val kde = File(System.getProperty("user.home"), ".config/kdeglobals")
                    .takeIf { it.exists() }
                    ?.let { file ->
                        file.readLines().firstOrNull { it.startsWith("AnimationDurationFactor=") }
                            ?.substringAfter('=')?.toDoubleOrNull()
                    }
                // Only an explicit factor of 0.0 decides the answer here. A missing file, a
                // missing key or a bad number falls through to gsettings, and if gsettings cannot
                // run the answer is false.
                if (kde == 0.0) true
                else runCatching {
                    run("gsettings", "get", "org.gnome.desktop.interface", "enable-animations") == "false"
                }.getOrDefault(false)
            }
        }

    private interface User32 : com.sun.jna.Library {
        fun SystemParametersInfoW(action: Int, param: Int, out: IntByReference, winIni: Int): Boolean
    }
}
