/*
 * Exposes the directory's country list as a no-argument function.
 */
package app.ink.music

class FetchCountries : () -> List<RadioBrowser.Country> {
    override fun invoke(): List<RadioBrowser.Country> = RadioBrowser.countries()
}
