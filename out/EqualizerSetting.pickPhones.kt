/*
 * From EqualizerSetting.4.kt: a second copy of the headphone pick, kept out of the build.
 */
package app.ink.music

/** Reads the chosen model's curve and hands it to [onPicked], reporting progress through [said]. */
private suspend fun pickPhones(onPicked: (String, List<Int>) -> Unit, phones: Eq.Phones, said: (String) -> Unit) {
    // The trailing block receives the chosen id and runs only if `pick` invokes it; the other
    // arguments describe the model and supply the label and carry text.
    pick(
        said = said,
        family = "headphones",
        name = phones.name,
        choices = phones.choices,
        label = Eq.long,
        carry = { "no built-in is autoeq's ${phones.name}'s compensation" },
    ) { id ->
        val curve = curves(phones.name, id)
        // The label joins the id's `Eq.long` text with the model name, as "<label> for <name>".
        onPicked("${Eq.long(id)} for ${phones.name}", curve)
    }
}
