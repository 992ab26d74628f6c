/*
 * Encodes each text once with ZXing at medium error correction and no quiet zone, then paints each
 * dark module as a square on a canvas.
 */
package app.ink.music

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import kotlin.math.floor

// draws text as a QR code in ink squares, centred in the canvas, without a bitmap.
// draws nothing if the text can't be encoded
@Composable
fun QrCode(text: String, modifier: Modifier = Modifier) {
    // Zero width and height let the writer return its smallest matrix; an encoding failure gives
    // null, and the return skips drawing.
    val matrix = remember(text) {
        runCatching {
            QRCodeWriter().encode(
                text, BarcodeFormat.QR_CODE, 0, 0,
                mapOf(EncodeHintType.MARGIN to 0, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M),
            )
        }.getOrNull()
    } ?: return
    Canvas(modifier) {
        // Cells are whole pixels: a 300px square and 29 modules give 10px cells, with 290px used
        // and a 5px margin on each side.
        val cell = floor(size.minDimension / matrix.width).coerceAtLeast(1f)
        val left = floor((size.width - cell * matrix.width) / 2)
        val top = floor((size.height - cell * matrix.height) / 2)
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) if (matrix[x, y]) {
            drawRect(Ink.ink, Offset(left + x * cell, top + y * cell), Size(cell, cell))
        }
    }
}
