/*
 * Click handler that marks a weekly entry as chosen by storing its week number.
 */
package app.ink.music

import androidx.compose.runtime.MutableState

internal class InkWeeklyChooseAction(
    private val b: Weekly.Week,
    private val chosenDelegate: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        chosenDelegate.value = b.week
    }
}
