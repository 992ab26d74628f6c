/*
 * Holds fixed composable lambdas for the radio tab: section labels, loading and empty-state
 * messages, and a header that draws RadioHead. Each is built once and kept in a val, so every
 * caller shares one instance rather than making a new lambda on each composition.
 */
package app.ink.music

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object RadioTabContents {
  internal val lambda_1903590827: @Composable () -> Unit = {
    RadioHead()
  }

  /**
   * Runs inside a lazy list item, and the 8dp top padding leaves space between the "in" text and
   * the item above.
   */
  internal val lambda_1070159678: @Composable LazyItemScope.() -> Unit = {
    BasicText(
      text = "in",
      modifier = Modifier.padding(top = 8.dp),
      style = pixel(13.sp, Ink.mid),
    )
  }

  internal val lambda_54614877: @Composable () -> Unit = {
    Label("your link")
  }

  /**
   * Same text and style as lambda_1350059482, but kept as a separate instance.
   */
  internal val lambda_444125863: @Composable () -> Unit = {
    BasicText(text = "finding stations", style = pixel(12.sp, Ink.mid))
  }

  /**
   * Its text is the message for a search that matches no station.
   */
  internal val lambda_525432885: @Composable () -> Unit = {
    BasicText(
      text = "no stations called that, of that genre or there",
      style = pixel(12.sp, Ink.mid),
    )
  }

  internal val lambda_2050389730: @Composable () -> Unit = {
    Label("ink radio")
  }

  internal val lambda_173120835: @Composable () -> Unit = {
    Label("by name")
  }

  internal val lambda_1350059482: @Composable () -> Unit = {
    BasicText(text = "finding stations", style = pixel(12.sp, Ink.mid))
  }

  internal val lambda_199878191: @Composable () -> Unit = {
    BasicText(text = "none here yet", style = pixel(12.sp, Ink.mid))
  }

  internal val lambda_1595928519: @Composable () -> Unit = {
    Label("yours")
  }

  internal val lambda_1457816116: @Composable () -> Unit = {
    Label("ink radio")
  }

  internal val lambda_612141406: @Composable () -> Unit = {
    Label("nts mixtapes \u00b7 endless, themed, from nts")
  }
}
