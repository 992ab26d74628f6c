/*
 * builds the phone and music steps of a setup flow. before pairing, the phone step shows a scan
 * prompt with a QR code for the link and a short code beside it, each drawn only once its state is
 * non-null. after pairing it shows a single status line instead. the music step gets a NEXT word
 * button, and a chosen folder is handed on to Library.
 */
package app.ink.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

@Composable
private fun phoneStepContent(paired: Boolean, link: State<String?>, code: State<String?>) {
    // once paired, link and code aren't read at all, so later changes to them don't show here
    if (paired) {
        BasicText("bringing it all over", style = pixel(13.sp, Ink.mid))
    } else {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            BasicText("point its camera here", style = pixel(13.sp, Ink.mid))
            Spacer(Modifier.height(18.dp))
            // bottom alignment keeps the code text level with the QR code's lower edge
            Row(
                verticalAlignment = Alignment.Bottom,
            ) {
                // an empty box holds the QR code's place until the link exists
                link.value
                    ?.let { QrCode(it, Modifier.size(280.dp)) }
                    ?: Box(Modifier.size(280.dp))
                Spacer(Modifier.width(28.dp))
                // nothing is drawn while code is null, so the row holds only the QR code or its
                // empty box
                code.value?.let { BasicText(it, style = pixel(13.sp, Ink.mid)) }
            }
        }
    }
}

@Composable
private fun RowScope.musicStepNext(onNext: () -> Unit) {
    Word("NEXT", headline(40.sp), gap = 10.dp, onClick = onNext)
}

/**
 * passes the folder straight to Library.choose and adds nothing of its own
 */
private fun musicStepChoose(folder: File) {
    Library.choose(folder)
}
