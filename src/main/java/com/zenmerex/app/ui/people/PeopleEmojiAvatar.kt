/*
 * Shows a sheet where the user picks an emoji and a two-colour gradient, previews the pair in a
 * circle, and on confirm turns them into image bytes for onDone. The sheet keeps the selection as
 * remembered state: a string from Emoji and an index into Backgrounds. The button hands both, plus
 * the measurer and density captured during composition, to emojiPicture. It then passes the bitmap
 * to encodeJpeg and either calls onDone with the bytes or shows an error line when encoding
 * returns null.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Button
import com.zenmerex.app.ui.emoji.withEmojiFont

@Composable
fun EmojiAvatarSheet(
    onDismiss: () -> Unit,
    onDone: (ByteArray) -> Unit,
) {
    // The starting value is the same string as one entry in Emoji, so that grid cell is
    // highlighted as soon as the sheet opens.
    var emoji by remember { mutableStateOf("\uD83D\uDE3A") }
    // Only ever assigned from forEachIndexed over Backgrounds, so it stays within 0..7 and the
    // Backgrounds[colorIndex] lookups cannot go out of range.
    var colorIndex by remember { mutableIntStateOf(0) }
    // Set only when encodeJpeg returns null; a successful tap calls onDone instead.
    var error by remember { mutableStateOf(false) }
    // Remembered here because the click handler runs outside composition and cannot create a
    // measurer itself, yet emojiPicture needs one to lay out the emoji.
    val measurer = rememberTextMeasurer()
    // Read during composition so the click handler can pass it on; emojiPicture uses it both to
    // convert pixels to sp and to measure, so the two conversions cancel out.
    val density = LocalDensity.current

    AdaptiveSheet(onDismiss = onDismiss) {
        Column(
            modifier = Modifier
                .padding(horizontal = 20.dp)
                .padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            AppText(
                "Эмодзи вместо фото",
                style = MaterialTheme.typography.titleLarge,
            )

            Box(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .size(120.dp)
                    .clip(CircleShape)
                    .background(Brush.verticalGradient(Backgrounds[colorIndex])),
                contentAlignment = Alignment.Center,
            ) {
                AppText(emoji, fontSize = 62.sp)
            }

            // Swatches
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // One swatch per gradient in Backgrounds order; tapping stores its index, and the
                // accessibility label counts from 1 (index 0 gives label number 1).
                Backgrounds.forEachIndexed { index, colors ->
                    Box(
                        modifier = Modifier
                            .size(34.dp)
                            .clip(CircleShape)
                            .background(Brush.verticalGradient(colors))
                            .then(
                                if (index == colorIndex) Modifier.border(3.dp, MaterialTheme.colorScheme.onSurface, CircleShape)
                                else Modifier
                            )
                            .clickable(onClickLabel = "Цвет ${index + 1}") { colorIndex = index },
                    )
                }
            }

            // Emoji grid, eight per row
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The 48 entries split into six full rows of eight; weight(1f) gives each cell an
                // eighth of the row and aspectRatio keeps it square.
                Emoji.chunked(8).forEach { rowEmoji ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        rowEmoji.forEach { e ->
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .aspectRatio(1f)
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(
                                        if (e == emoji) MaterialTheme.colorScheme.primary.copy(alpha = 0.18f)
                                        else Color.Transparent
                                    )
                                    .clickable(onClickLabel = e) { emoji = e },
                                contentAlignment = Alignment.Center,
                            ) {
                                AppText(e, fontSize = 24.sp)
                            }
                        }
                    }
                }
            }

            if (error) {
                AppText(
                    "Картинка не получилась",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // Rendering and encoding run synchronously inside the click handler, using the current
            // emoji and gradient at the moment of the tap.
            Button(
                onClick = {
                    val image = emojiPicture(emoji, Backgrounds[colorIndex], measurer, density)
                    val bytes = encodeJpeg(image)
                    if (bytes == null) error = true else onDone(bytes)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
                shape = RoundedCornerShape(14.dp),
            ) {
                AppText("Сделать аватаркой")
            }
        }
    }
}

/**
 * Renders a side×side bitmap: a square gradient background with the emoji
 * centered, sized at 46% of the side.
 */
fun emojiPicture(
    emoji: String,
    colors: List<Color>,
    measurer: TextMeasurer,
    density: Density,
    side: Int = 640,
): ImageBitmap {
    // The drawing below goes onto this bitmap through Canvas(bmp), and the size passed to draw
    // equals the bitmap's own dimensions.
    val bmp = ImageBitmap(side, side)
    val cs = CanvasDrawScope()
    cs.draw(
        density = density,
        layoutDirection = LayoutDirection.Ltr,
        canvas = Canvas(bmp),
        size = Size(side.toFloat(), side.toFloat()),
    ) {
        // Fills the whole side×side area, running vertically from the first colour at the top to
        // the last at the bottom.
        drawRect(Brush.verticalGradient(colors))
        // Treats 46% of side as pixels and converts it to sp with the given density. For example,
        // 640 × 0.46 = 294.4 px; measuring with the same density turns it back into about 294.4 px
        // whatever the screen.
        val fontSize = density.run { (side * 0.46f).toSp() }
        // The text goes through withEmojiFont before measuring, so the size used for centring is
        // the size of what is actually drawn.
        val measured = measurer.measure(
            text = withEmojiFont(AnnotatedString(emoji)),
            style = TextStyle(fontSize = fontSize),
        )
        // Centres the measured box: for a 300 px wide result on a 640 side, x = (640 − 300) / 2 =
        // 170. The subtraction stays in Int and the division in Float, so an odd difference keeps
        // its half pixel.
        val x = (side - measured.size.width).toFloat() / 2f
        val y = (side - measured.size.height).toFloat() / 2f
        drawText(measured, topLeft = Offset(x, y))
    }
    return bmp
}

/**
 * Eight two-stop gradients. Their list order fixes each swatch's position, its index, and its
 * numbered label.
 */
private val Backgrounds = listOf(
    listOf(Color(0xFF72D5FD), Color(0xFF2A9EF1)),
    listOf(Color(0xFFE0A2F3), Color(0xFFD669ED)),
    listOf(Color(0xFFA0DE7E), Color(0xFF54CB68)),
    listOf(Color(0xFFFFCD6A), Color(0xFFFFA85C)),
    listOf(Color(0xFFFF885E), Color(0xFFFF516A)),
    listOf(Color(0xFF53EDD6), Color(0xFF28C9B7)),
    listOf(Color(0xFF82B1FF), Color(0xFF665FFF)),
    listOf(Color(0xFFC3CBD3), Color(0xFF8A949E)),
)

/**
 * The grid's 48 choices, in display order. Most are written as escaped surrogate pairs, and a few
 * entries are single characters or carry a trailing selector.
 */
private val Emoji = listOf(
    "\uD83D\uDE00", "\uD83D\uDE04", "\uD83D\uDE01", "\uD83D\uDE06", "\uD83D\uDE02", "\uD83E\uDD23", "\uD83D\uDE0A", "\uD83D\uDE07",
    "\uD83D\uDE42", "\uD83D\uDE09", "\uD83D\uDE0D", "\uD83E\uDD70", "\uD83D\uDE18", "\uD83D\uDE0E", "\uD83E\uDD13", "\uD83E\uDD73",
    "\uD83E\uDD29", "\uD83D\uDE3A", "\uD83D\uDC36", "\uD83D\uDC31", "\uD83E\uDD8A", "\uD83D\uDC3B", "\uD83D\uDC3C", "\uD83D\uDC28",
    "\uD83D\uDC2F", "\uD83E\uDD81", "\uD83D\uDC38", "\uD83D\uDC35", "\uD83D\uDC27", "\uD83E\uDD84", "\uD83D\uDC19", "\uD83C\uDF38",
    "\uD83C\uDF3B", "\uD83C\uDF08", "⭐", "\uD83D\uDD25", "⚡", "\uD83C\uDF55", "\uD83C\uDF69", "⚽",
    "\uD83C\uDFAE", "\uD83C\uDFB8", "\uD83D\uDE80", "\uD83D\uDC8E", "❤️", "\uD83C\uDFA7", "\uD83D\uDCDA", "☕",
)
