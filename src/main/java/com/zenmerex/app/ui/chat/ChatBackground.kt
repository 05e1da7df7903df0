package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.common.LocalBubbleGlass
import com.zenmerex.app.ui.common.LocalShellWallpaper
import com.zenmerex.app.ui.common.glassHere
import com.zenmerex.app.ui.common.glassSource
import com.zenmerex.app.ui.common.glassSurface
import com.zenmerex.app.ui.emoji.rememberEmojiText
import com.zenmerex.app.ui.theme.GradientDirection
import com.zenmerex.app.ui.theme.LocalAppTokens
import com.zenmerex.app.ui.theme.LocalChatStyle
import com.zenmerex.app.ui.theme.Wallpaper

import kotlin.math.roundToInt

/**
 * Window-space bounds of the chat viewport. Outgoing fills lay their gradient
 * across this rect, so every outgoing surface samples the same gradient at its
 * own position.
 *
 * While the rect is empty, outgoing-side fills fall back to their own window
 * position.
 */
val LocalChatViewport = staticCompositionLocalOf<State<Rect>> { mutableStateOf(Rect.Zero) }

/**
 * Chat wallpaper (see [ChatWallpaper]) filling the parent box, marked as a
 * glass source.
 *
 * Must be emitted as the FIRST child inside the chat `Box` content so it
 * paints behind the message list; it needs a `BoxScope` receiver.
 */
@Composable
fun BoxScope.ChatBackdrop() {
    // When the shell wallpaper is shown, no chat-local wallpaper is drawn.
    if (!LocalShellWallpaper.current) {
        ChatWallpaper(modifier = Modifier.matchParentSize().glassSource(0f))
    }
}

/**
 * Rebinds the chat subtree to the active app tokens' background color:
 * `background` and `surface` of `MaterialTheme.colorScheme` are replaced by
 * `bg`, while shapes and typography stay as they are.
 *
 * A plain pass-through when no app tokens are provided.
 */
@Composable
fun ChatSurfaces(content: @Composable () -> Unit) {
    val tok = LocalAppTokens.current
    if (tok == null) {
        content()
        return
    }
    val base = MaterialTheme.colorScheme
    // The scheme is rebuilt only when the base scheme or the token background changes.
    val scheme = remember(base, tok.bg) {
        base.copy(background = tok.bg, surface = tok.bg)
    }
    // Typography and shapes are passed through explicitly so only the colors change.
    MaterialTheme(colorScheme = scheme, typography = MaterialTheme.typography, shapes = MaterialTheme.shapes, content = content)
}

/**
 * Renders a [Wallpaper] full-bleed behind the chat. `Plain` fills with the
 * surface color. Gradient bitmaps are built once per color list and drawn as
 * live [ImageBitmap]s, so a busy wallpaper scrolls at flat cost.
 */
@Composable
fun ChatWallpaper(
    wallpaper: Wallpaper = LocalChatStyle.current.look.wallpaper,
    modifier: Modifier = Modifier,
    /** Small thumbnail preview (picker/editor) vs full chat surface. */
    small: Boolean = false,
) {
    val surface = LocalAppTokens.current?.bg ?: MaterialTheme.colorScheme.background
    val dark = LocalAppTokens.current?.dark ?: false

    when (wallpaper.kind) {
        Wallpaper.Kind.Plain -> Box(modifier.background(surface))

        Wallpaper.Kind.Color -> Box(modifier.background(wallpaper.colors.firstOrNull()?.let(::Color) ?: surface))

        Wallpaper.Kind.Gradient -> {
            val colors = wallpaper.colors
            val bmp = remember(colors, surface) {
                // toArgb() gives an Int that is negative for opaque colors, so toLong()
                // sign-extends it; the mask keeps only the low 32 ARGB bits. For example,
                // 0xFF112233 becomes 0x00000000FF112233 instead of 0xFFFFFFFFFF112233.
                gradientBitmap(colors.ifEmpty { listOf(surface.toArgb().toLong() and 0xFFFFFFFFL) })
            }
            Box(modifier.drawBehind { drawStretched(bmp) })
        }

        Wallpaper.Kind.Pattern -> {
            val mask = rememberPatternMask(wallpaper.pattern, small)
            // An empty color list falls back to one fixed color, so the body is flat.
            val bodyColors = wallpaper.colors.ifEmpty { listOf(0xFF6A58C0L) }
            val bodyBmp = remember(bodyColors) { gradientBitmap(bodyColors) }
            val back = wallpaper.back
            val backBmp = remember(back) {
                // A single back color gets no bitmap and is filled as a flat rect when drawn.
                if (back.size >= 2) gradientBitmap(back) else null
            }
            Box(modifier.drawWithCache {
                // Black output whose alpha is the mask's red channel scaled
                // by the given factor.
                fun matrix(a: Float) = ColorMatrix(
                    floatArrayOf(
                        0f, 0f, 0f, 0f, 0f,
                        0f, 0f, 0f, 0f, 0f,
                        0f, 0f, 0f, 0f, 0f,
                        a, 0f, 0f, 0f, 0f,
                    )
                )
                // drawWithCache builds these matrices and the filter once per cache pass, not on
                // every frame.
                val bodyTint = matrix(wallpaper.intensity)
                // In light mode the motif is drawn at 55% of the intensity. Dark mode uses the
                // full intensity as a reveal mask.
                val maskTint = if (dark) bodyTint else matrix(wallpaper.intensity * 0.55f)
                val maskFilter = ColorFilter.colorMatrix(maskTint)
                onDrawBehind {
                    if (dark) {
                        // The back ramp fills the surface and the body ramp
                        // shows only through the motif via DstIn, inside a
                        // layer bounded to the surface.
                        if (backBmp != null) {
                            drawStretched(backBmp)
                        } else {
                            // No back ramp: its single color, or black.
                            drawRect(color = back.firstOrNull()?.let(::Color) ?: Color.Black)
                        }
                        if (mask != null) {
                            val canvas = drawContext.canvas
                            // The layer keeps DstIn limited to the body ramp drawn inside it.
                            // Without the layer, DstIn would also cut away the back ramp already
                            // painted on the canvas.
                            canvas.saveLayer(Rect(Offset.Zero, size), Paint())
                            drawStretched(bodyBmp)
                            // DstIn keeps the body ramp only where the mask's alpha is nonzero.
                            drawTiles(mask, maskFilter, BlendMode.DstIn, small)
                            canvas.restore()
                        }
                    } else if (mask != null) {
                        // Light: body ramp with the motif stamped on top.
                        drawStretched(bodyBmp)
                        drawTiles(mask, maskFilter, BlendMode.SrcOver, small)
                    } else {
                        drawStretched(bodyBmp)
                    }
                }
            })
        }

        Wallpaper.Kind.Image -> {
            val img = rememberWallpaperImage(wallpaper.image, small)
            Box(modifier.background(surface)) {
                // Blur only applies when an image is present; the radius is
                // smaller for previews.
                val blurMod = if (wallpaper.blur > 0f && img != null) {
                    Modifier.blur(
                        radius = (wallpaper.blur * if (small) 8f else 28f).dp,
                        edgeTreatment = BlurredEdgeTreatment.Rectangle,
                    )
                } else Modifier
                Box(Modifier.matchParentSize().then(blurMod).drawBehind {
                    if (img != null) drawCover(img, null, BlendMode.SrcOver)
                })
                // Contrast dim, drawn outside the blurred box and capped at 0.8.
                if (img != null && wallpaper.dim > 0f) {
                    Box(
                        Modifier.matchParentSize()
                            .background(Color.Black.copy(alpha = wallpaper.dim.coerceIn(0f, 0.8f))),
                    )
                }
            }
        }
    }
}

/**
 * Stamp [mask] as a tile field over the current canvas.
 * [blend]+[filter] decide how it lands (SrcOver in light, DstIn reveal in dark).
 */
private fun DrawScope.drawTiles(
    mask: ImageBitmap,
    filter: ColorFilter?,
    blend: BlendMode,
    preview: Boolean,
) {
    // Full-size tiles are at least 400dp wide and grow with the surface width up to 520dp. For
    // example, a 300dp width gives 400dp, 480dp gives 480dp, and 800dp gives 520dp. Previews use
    // 2.2 times the width.
    val s = if (preview) size.width * 2.2f else 400.dp.toPx().coerceAtLeast(size.width.coerceAtMost(520.dp.toPx()))
    val w = s
    // The tile height keeps the mask's aspect ratio at tile width s.
    val h = mask.height * (s / mask.width)
    // This guard prevents an endless loop. With a zero-width preview, w is 0, so x += w never
    // advances.
    if (w < 1f || h < 1f) return
    // The size is rounded once so every tile has the same pixel size. Only the accumulated offsets
    // are rounded per tile.
    val iw = w.roundToInt()
    val ih = h.roundToInt()
    var y = 0f
    while (y < size.height) {
        var x = 0f
        while (x < size.width) {
            drawImage(
                image = mask,
                dstOffset = IntOffset(x.roundToInt(), y.roundToInt()),
                dstSize = IntSize(iw, ih),
                colorFilter = filter,
                blendMode = blend,
                filterQuality = FilterQuality.Medium,
            )
            x += w
        }
        y += h
    }
}

/** Center-crop an image to fill the canvas (no distortion), via srcRect/dstRect. */
private fun DrawScope.drawCover(image: ImageBitmap, filter: ColorFilter?, blend: BlendMode) {
    // Taking the larger ratio makes the image cover the canvas. For example, a 1080x1920 canvas
    // over a 1000x1000 image gives scale 1.92, srcW 563, srcH 1000, srcX 218 and srcY 0.
    val scale = maxOf(size.width / image.width, size.height / image.height)
    // The source is kept at least 1px wide and never wider than the image.
    val srcW = (size.width / scale).roundToInt().coerceIn(1, image.width)
    val srcH = (size.height / scale).roundToInt().coerceIn(1, image.height)
    val srcX = ((image.width - srcW) / 2)
    val srcY = ((image.height - srcH) / 2)
    drawImage(
        image = image,
        srcOffset = IntOffset(srcX, srcY),
        srcSize = IntSize(srcW, srcH),
        dstOffset = IntOffset.Zero,
        dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt()),
        colorFilter = filter,
        blendMode = blend,
        filterQuality = FilterQuality.Medium,
    )
}

/**
 * This stretches to the canvas without keeping the aspect ratio. The 48x48 gradient bitmaps rely
 * on Medium filtering to look smooth.
 */
private fun DrawScope.drawStretched(image: ImageBitmap) {
    drawImage(
        image = image,
        dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt()),
        filterQuality = FilterQuality.Medium,
    )
}

/**
 * Build a gradient over a fixed normalized (48x48) grid. One color is flat,
 * two colors blend vertically, and more colors are inverse-distance weighted
 * at four fixed cue points (only the first four colors count). Pure function
 * of the position, so any output size shows the same gradient.
 */
fun gradientBitmap(colors: List<Long>): ImageBitmap {
    val n = 48
    val bmp = ImageBitmap(n, n)
    val canvas = Canvas(bmp)
    val paint = Paint()
    val c = colors.map(::Color)
    val cue = listOf(
        Offset(0.80f, 0.10f),
        Offset(0.35f, 0.25f),
        Offset(0.20f, 0.90f),
        Offset(0.65f, 0.75f),
    )
    for (y in 0 until n) for (x in 0 until n) {
        // Each cell is sampled at its center, so cell 0 maps to 0.5 / 48 ≈ 0.0104, never exactly
        // to 0.
        val p = Offset((x + 0.5f) / n, (y + 0.5f) / n)
        val color = when {
            c.size == 1 -> c[0]
            // The top row is close to c[0] and the bottom row close to c[1].
            c.size == 2 -> lerp(c[0], c[1], p.y) // two-stop: vertical
            else -> {
                var r = 0f; var g = 0f; var b = 0f; var wsum = 0f
                // Colors pair with cues by index, so three colors use only the first three cues.
                c.take(4).forEachIndexed { i, col ->
                    val d = (p - cue[i]).getDistance()
                    // Each color is weighted by inverse cube distance. The 0.0008 keeps the weight
                    // finite at a cue point, where d = 0 gives 1250. At d = 0.1 the weight is
                    // about 556, and at d = 0.5 it is about 7.9, so the nearest cue dominates.
                    val w = 1f / (d * d * d + 0.0008f)
                    r += col.red * w; g += col.green * w; b += col.blue * w; wsum += w
                }
                // This is a normalized weighted mean of RGB. Alpha is always 1.
                Color(r / wsum, g / wsum, b / wsum)
            }
        }
        paint.color = color
        // Each cell is one 1x1 rect, 2304 in all. Smoothing comes from drawStretched's filtered
        // upscaling.
        canvas.drawRect(Rect(x.toFloat(), y.toFloat(), (x + 1).toFloat(), (y + 1).toFloat()), paint)
    }
    return bmp
}

/**
 * Fill a bubble/avatar shape with the outgoing bubble style: a flat color when
 * fewer than two colors are chosen (the first one, or [fallback]), otherwise a
 * linear gradient laid across the chat viewport so every surface lands on the
 * same gradient. The gradient goes along the configured direction.
 */
@Composable
fun Modifier.outgoingFill(shape: Shape, fallback: Color): Modifier {
    val style = LocalChatStyle.current
    val look = style.look
    val colors = look.outColors
    if (colors.size < 2) {
        val solid = colors.firstOrNull()
        return this.clip(shape).background(solid?.let(::Color) ?: fallback)
    }
    val viewport = LocalChatViewport.current
    val resolved = remember(colors) { colors.map(::Color) }
    // The position comes from the latest layout pass and is zero before the first one.
    val own = remember { mutableStateOf(Offset.Zero) }
    val mod = this
        .onGloballyPositioned { own.value = it.positionInWindow() }
        .clip(shape)
    return mod.drawBehind {
        // An empty viewport falls back to this surface's own bounds, so the gradient then spans
        // just this surface.
        val vp = viewport.value.takeIf { it.width > 0f } ?: Rect(own.value, size)
        // Window-space endpoints along the configured axis, then shifted into
        // this surface's local coordinates.
        val (s, e) = when (style.direction) {
            GradientDirection.Horizontal ->
                Offset(vp.left, vp.top) to Offset(vp.right, vp.top)
            GradientDirection.Vertical ->
                Offset(vp.left, vp.top) to Offset(vp.left, vp.bottom)
            GradientDirection.Diagonal ->
                Offset(vp.left, vp.bottom) to Offset(vp.right, vp.top)
        }
        drawRect(
            Brush.linearGradient(
                resolved,
                start = s - own.value,
                end = e - own.value,
            )
        )
    }
}

/**
 * Size-to-content shrink-wrap for markdown bubbles/lines. Measures the single
 * child at the hugged text width plus [padding] on both sides, at least
 * [minWidth] plus padding, within the incoming constraints. Without plain
 * text or with an unbounded max width, the parent's max width is used.
 */
@Composable
fun HugWidth(
    markdown: String,
    style: TextStyle,
    padding: Dp,
    modifier: Modifier = Modifier,
    // Extra floor beyond content width (e.g. the sender avatar gutter).
    minWidth: Dp = 0.dp,
    content: @Composable () -> Unit,
) {
    val measurer = rememberTextMeasurer(cacheSize = 16)
    val plain = remember(markdown) { BubbleText.plain(markdown) }
    // Same emoji transform as the displayed text.
    val shown = rememberEmojiText(plain ?: AnnotatedString(""))
    val policy = remember(padding, plain, measurer, shown, style, minWidth) {
        MeasurePolicy { measurables, incoming ->
            val padPx = padding.roundToPx() * 2
            // Unbounded incoming width: no hugging.
            val finalWidth = if (plain == null || incoming.maxWidth == Constraints.Infinity) {
                incoming.maxWidth
            } else {
                val hug = BubbleText.hugPx(
                    measurer, shown, style,
                    incoming.maxWidth - padPx, 2.dp.roundToPx(),
                )
                (hug + padPx)
                    .coerceAtLeast(minWidth.roundToPx() + padPx)
                    // Kept within the incoming min/max width.
                    .coerceIn(incoming.minWidth, incoming.maxWidth)
            }
            // Only the first child is measured. first() throws when there is none.
            val placeable = measurables.first().measure(
                if (finalWidth == Constraints.Infinity) incoming
                else incoming.copy(minWidth = finalWidth, maxWidth = finalWidth)
            )
            layout(placeable.width, placeable.height) { placeable.place(0, 0) }
        }
    }
    Layout(content = content, modifier = modifier, measurePolicy = policy)
}

/**
 * Backdrop for the service line. Unchanged on a plain wallpaper; otherwise a
 * glass lens when bubble glass applies here, a translucent background pill
 * when it doesn't.
 */
@Composable
fun Modifier.servicePill(): Modifier {
    val style = LocalChatStyle.current
    val chromeAware = !style.look.wallpaper.isPlain
    if (!chromeAware) return this
    val bubbleGlass = LocalBubbleGlass.current
    // 50 is a percentage here, which gives fully rounded ends.
    val pillShape = RoundedCornerShape(50)
    return if (glassHere(bubbleGlass)) {
        this.glassSurface(pillShape, MaterialTheme.colorScheme.background, glass = bubbleGlass)
            .padding(horizontal = 8.dp, vertical = 2.dp)
    } else {
        this.clip(pillShape)
            .background(MaterialTheme.colorScheme.background.copy(alpha = 0.72f))
            .padding(horizontal = 8.dp, vertical = 2.dp)
    }
}
