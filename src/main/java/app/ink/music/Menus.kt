/*
 * The macOS menu bar of the main window: playing, going, seeing and the sleep timer, the same
 * jobs the window's keys do (Settings.KEYS).
 */
package app.ink.music

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuBar

@Composable
fun FrameWindowScope.Menus() {
    MenuBar {
        Menu("Play") {
            Item("Play, Pause", onClick = { Player.toggle() })
            Item("Next", onClick = { Player.next() })
            Item("Back", onClick = { Player.previous() })
            Separator()
            Item("Shuffle", onClick = { Player.shuffle() })
            Item("Repeat", onClick = { Player.repeat() })
        }
        Menu("Go") {
            // Each entry in PLACES becomes one item, labelled with its first letter capitalised,
            // while Nav.go still gets the name exactly as PLACES holds it.
            PLACES.forEach { p -> Item(p.replaceFirstChar { it.uppercase() }, onClick = { Nav.go(p) }) }
            Separator()
            Item("Find", onClick = { Nav.find() })
            Item("Your Year", onClick = { Nav.open(Page.Year) })
            Item("Settings", onClick = { Nav.open(Page.Settings) })
            Item("Back", onClick = { Nav.back() })
        }
        Menu("View") {
            Item("The Player", onClick = { Nav.player() })
            Item("The Player, Full Screen", onClick = { Nav.player(true) })
            Item("The Mini Player", onClick = { Mini.open() })
            // Lyrics.toggle runs before on.value is read, so the player page opens only when this
            // click has just turned lyrics on, and turning them off leaves the current page in
            // place.
            Item("Lyrics", onClick = { Lyrics.toggle(); if (Lyrics.on.value) Nav.player() })
            Item("Up Next", onClick = { Nav.open(Page.Queue) })
            Item("Play On", onClick = { Nav.open(Page.PlayOn) })
            Separator()
            Item("Bigger", onClick = { Size.bigger() })
            Item("Smaller", onClick = { Size.smaller() })
        }
        // The Sleep menu lists no items here, because all of its content comes from
        // AppContents.Main.menuContent.
        Menu("Sleep", content = AppContents.Main.menuContent)
    }
}
