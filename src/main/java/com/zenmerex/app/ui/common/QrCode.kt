/*
 * Turns text into a QR bit matrix with ZXing, using no margin and medium error correction, then
 * draws it as black squares on a white, rounded, padded box. The matrix is rebuilt only when the
 * text changes, and drawing scales the cells to the canvas's shorter side.
 */
package com.zenmerex.app.ui.common

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/** Encodes [text] into a QR [BitMatrix]. */
fun qrMatrix(text: String): BitMatrix =
    QRCodeWriter().encode(
        text,
        BarcodeFormat.QR_CODE,
        0, // let the writer pick the minimal size; we scale the matrix ourselves
        0,
        mapOf(
            EncodeHintType.MARGIN to 0,
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
        ),
    )

/**
 * Renders [text] as a QR code using [Canvas] rects.
 */
@Composable
fun QrCode(text: String, modifier: Modifier = Modifier) {
    val matrix = remember(text) { qrMatrix(text) }
    Box(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .padding(16.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // Cells are square and fit the shorter side: a 300 by 250 canvas and a 25-module
            // matrix give 10 px cells, with drawing anchored at the top left.
            val cell = size.minDimension / matrix.width
            // The matrix is read column first, then row.
            repeat(matrix.height) { row ->
                repeat(matrix.width) { col ->
                    if (matrix[col, row]) {
                        // Each rect is half a pixel larger than its cell, so neighbouring dark
                        // cells overlap slightly rather than only touching edge to edge.
                        drawRect(
                            color = Color.Black,
                            topLeft = Offset(col * cell, row * cell),
                            size = Size(cell + 0.5f, cell + 0.5f),
                        )
                    }
                }
            }
        }
    }
}
