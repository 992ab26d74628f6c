/*
 * Comparator ordering RadioBrowser.State values by count, largest first.
 */
package app.ink.music

private class RadioBrowserStatesByCount : Comparator<RadioBrowser.State> {

    override fun compare(a: RadioBrowser.State, b: RadioBrowser.State): Int =
        compareValues(b.count, a.count)
}
