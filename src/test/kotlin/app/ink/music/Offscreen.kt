/*
 * Test support for the tests that draw the app offscreen: the web shut off through the JVM's proxy
 * settings, around each test of such a class, and the words a scene shows.
 */
package app.ink.music

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.net.ServerSocket
import kotlin.test.AfterTest
import kotlin.test.BeforeTest

/** The pages' web lookups go to a port on this machine that nothing listens on, and fail there; close puts the settings back. */
class WebShut : AutoCloseable {
    private val proxies = listOf("http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort")
    private val before = proxies.associateWith { System.getProperty(it) }

    init {
        val shut = ServerSocket(0).use { it.localPort }.toString()
        proxies.forEach { System.setProperty(it, if (it.endsWith("Host")) "127.0.0.1" else shut) }
    }

    override fun close() = before.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
}

/** A test that draws the app offscreen: the web shut off for each test, and the listen place on show after it. */
abstract class OffscreenTest {
    private lateinit var web: WebShut

    @BeforeTest
    fun offline() { web = WebShut() }

    @AfterTest
    fun online() {
        web.close()
        Nav.go("listen")
    }
}

/** Each word the scene shows, with the node that shows it. */
fun shownWords(scene: ImageComposeScene): List<Pair<String, SemanticsNode>> {
    val out = mutableListOf<Pair<String, SemanticsNode>>()
    fun walk(n: SemanticsNode) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text to n }
        n.children.forEach(::walk)
    }
    scene.semanticsOwners.forEach { walk(it.unmergedRootSemanticsNode) }
    return out
}
