/*
 * A no-argument callback that, when invoked, writes its fixed kind string into the shared state.
 */
package app.ink.music

import androidx.compose.runtime.MutableState

internal class OutThisFridayKindSetter(
  private val k: String,
  private val kindState: MutableState<String>,
) : () -> Unit {

  override fun invoke() {
    kindState.value = k
  }
}
