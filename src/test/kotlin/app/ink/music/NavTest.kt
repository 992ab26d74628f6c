package app.ink.music

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Nav's rules, and the window's keys (Settings.KEYS) as App.key takes them. */
class NavTest {
    @AfterTest
    fun clean() = Nav.go("listen")

    // ctrl is cmd on a Mac; the event is made as the window's own are, from its key and modifiers
    @OptIn(InternalComposeUiApi::class)
    private fun press(key: Key, ctrl: Boolean = false, shift: Boolean = false): Boolean = App.key(KeyEvent(
        key, KeyEventType.KeyDown, isCtrlPressed = ctrl && !Home.mac, isMetaPressed = ctrl && Home.mac, isShiftPressed = shift))

    @Test
    fun backStopsAtThePlaceAndTheSamePageIsNotStackedTwice() {
        Nav.go("albums")
        Nav.open(Page.Year)
        Nav.open(Page.Year)
        assertEquals(listOf<Page>(Page.Year), Nav.pages.toList())
        // a show is the same page whichever episode list it came with
        Nav.open(Page.Show("https://feeds.example.org/nav.xml"))
        Nav.open(Page.Show("https://feeds.example.org/nav.xml", Podcasts.Show("https://feeds.example.org/nav.xml", "nav")))
        Nav.open(Page.Artist("Kestrel Row", "UCnav"))
        // one name with and without its id is two pages; a page lower down is stacked again
        Nav.open(Page.Artist("Kestrel Row"))
        Nav.open(Page.Year)
        assertEquals(5, Nav.pages.size)
        repeat(5) { Nav.back() }
        // back from the last page leaves the place as it was
        Nav.back()
        assertTrue(Nav.pages.isEmpty())
        assertEquals("albums", Nav.place)

        // leaving find keeps the query among the recent searches and blanks it
        val searches = File(Home.dir, "searches.json").takeIf { it.exists() }?.readText()
        val recent = Finding.recent.value
        try {
            val asked = Finding.asked.value
            Nav.find()
            assertEquals(asked + 1, Finding.asked.value)
            Finding.query = "kestrel nav"
            Nav.back()
            assertEquals("", Finding.query)
            assertEquals("kestrel nav", Finding.recent.value.first())
        } finally {
            Finding.recent.value = recent
            File(Home.dir, "searches.json").let { if (searches == null) it.delete() else it.writeText(searches) }
        }

        // close keeps only the players at the bottom of the stack; go clears it all
        Nav.player()
        Nav.find()
        Nav.player()
        Nav.close()
        assertEquals(listOf<Page>(Page.Playing), Nav.pages.toList())
        Nav.go("radio")
        assertTrue(Nav.pages.isEmpty())
        assertEquals("radio", Nav.place)
    }

    @Test
    fun theWindowKeysGoWhereSettingsKeysSay() {
        // ctrl 1 to 8: the places, each from a clean stack
        val digits = listOf(Key.One, Key.Two, Key.Three, Key.Four, Key.Five, Key.Six, Key.Seven, Key.Eight)
        assertEquals(PLACES.size, digits.size)
        PLACES.zip(digits).forEach { (place, code) ->
            Nav.open(Page.Queue)
            assertTrue(press(code, ctrl = true))
            assertEquals(place, Nav.place)
            assertTrue(Nav.pages.isEmpty())
        }
        // the pages, each over the one before
        listOf(
            Key.F to Page.Find, Key.Comma to Page.Settings, Key.Y to Page.Year,
            Key.U to Page.Queue, Key.P to Page.PlayOn, Key.Zero to Page.Playing,
        ).forEach { (code, page) ->
            assertTrue(press(code, ctrl = true))
            assertEquals(page, Nav.pages.last())
        }
        assertEquals(6, Nav.pages.size)
        // ctrl [ and esc: back one each
        assertTrue(press(Key.LeftBracket, ctrl = true))
        assertTrue(press(Key.Escape))
        assertEquals(Page.Queue, Nav.pages.last())
        // esc with songs picked lets them go first
        val song = Song("t-nav", "/nowhere/nav.wav", "Nav", "Kestrel Row", "", "", "", 0, 1, 1, 0)
        Picking.toggle(song)
        assertTrue(press(Key.Escape))
        assertTrue(Picking.picked.value.isEmpty())
        assertEquals(4, Nav.pages.size)
        // while typing, plain keys are the field's; ctrl keys still work
        Typing.on = true
        try {
            assertFalse(press(Key.DirectionUp))
            assertTrue(press(Key.Escape))
            assertEquals(3, Nav.pages.size)
            assertTrue(press(Key.One, ctrl = true))
            assertTrue(Nav.pages.isEmpty())
        } finally {
            Typing.on = false
        }
        // back with no page left takes nothing off the place
        assertTrue(press(Key.Escape))
        assertEquals(PLACES[0], Nav.place)

        // ctrl \ and ctrl shift \: what's playing along the foot, the places folded; twice is as before
        val tucked = Tuck.on.value
        val folded = RailFold.on.value
        assertTrue(press(Key.Backslash, ctrl = true))
        assertTrue(press(Key.Backslash, ctrl = true, shift = true))
        assertEquals(!tucked to !folded, Tuck.on.value to RailFold.on.value)
        press(Key.Backslash, ctrl = true)
        press(Key.Backslash, ctrl = true, shift = true)
        assertEquals(tucked to folded, Tuck.on.value to RailFold.on.value)

        // ctrl = and ctrl -: a size step bigger, then back
        val size = Size.chosen.value
        try {
            val was = Size.of(size)
            assertTrue(press(Key.Equals, ctrl = true))
            assertEquals(was + 0.1f, Size.of(Size.chosen.value), 0.051f)
            assertTrue(press(Key.Minus, ctrl = true))
            assertEquals(was, Size.of(Size.chosen.value), 0.051f)
        } finally {
            Size.set(size)
        }
        // a key that isn't one of them is left alone
        assertFalse(press(Key.Q, ctrl = true))
    }
}
