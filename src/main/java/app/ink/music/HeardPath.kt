package app.ink.music

/** The steps behind a result, the further actions on offer, a verdict and a short label. */
class HeardPath(
    val steps: List<Pair<String, String>>,
    val acts: Map<String, Pair<String, () -> Unit>>,
    val verdict: String,
    val word: String,
    val lossless: Boolean,
)
