/*
 * Renders images embedded in markdown chat text with Compose. InlineImage reads an optional
 * InlineImages from LocalInlineImages and chooses one of three routes: a picture found locally
 * through its find lookup, WebPicture for web addresses, or a PictureLine marked as missing.
 * WebPicture keeps three pieces of state per address: a tap gate, the loaded bitmap and a failure
 * flag. It loads the image in a LaunchedEffect and then shows either the picture, a failure line
 * or a spinner. When page is set, images take the full width, use the page's corner radius and get
 * an alt caption underneath.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BrokenImage
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.text.MarkdownImages
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.loadWebPicture

/**
 * Локальные и веб-картинки, встроенные в markdown (`![](path)`), — рендер
 * (парсинг — `core.text.MarkdownImages`). Веб — по клику или сразу по
 * [InlineImages.webAtOnce]. Не найдено — плейсхолдер с именем.
 */
val LocalInlineImages: ProvidableCompositionLocal<InlineImages?> = compositionLocalOf { null }

/** Встроенная картинка: найденная локальная рисуется своим `draw` на всю
 * ширину по своим пропорциям; веб — через [WebPicture]; иначе — строка
 * «нет файла». На странице ([InlineImages.page]) под картинкой — подпись-alt,
 * если она задана. */
@Composable
fun InlineImage(img: MarkdownImages.Part.Image) {
    // With no provider this is null, so find, page and webAtOnce all count as absent: there is no
    // local lookup, the feed width limit applies, and web images wait for a tap.
    val images = LocalInlineImages.current
    // If find is null or returns null, the image falls through to the web check or to the missing
    // line.
    val local = images?.find?.invoke(img.url)
    // Пустой alt — имя картинки, а без него — короткое имя из пути.
    val label = img.alt.ifBlank { if (local != null) local.name ?: MarkdownImages.nameOf(img.url) else MarkdownImages.nameOf(img.url) }
    // На странице ширина не ограничена, в ленте — не больше [InlinePictureMax].
    val page = images?.page
    // Dp.Infinity as the widthIn maximum leaves only fillMaxWidth in effect, so on a page the
    // image spans its parent.
    val maxW = if (page != null) Dp.Infinity else InlinePictureMax
    val corner = if (page != null) page.corner else 12.dp
    Column(modifier = Modifier.padding(horizontal = 0.dp, vertical = if (page != null) 10.dp else 6.dp)) {
        if (local != null) {
            // Высота по пропорциям картинки (в пределах 0.4–3).
            val w = local.width ?: 0
            val h = local.height ?: 0
            val draw = local.draw
            val sized = Modifier
                .widthIn(max = maxW)
                .fillMaxWidth()
                .let { if (w > 0 && h > 0) it.aspectRatio((w.toFloat() / h).coerceIn(0.4f, 3f)) else it }
                .clip(RoundedCornerShape(corner))
            // Semantics are added after the clip so the label reaches accessibility services. draw
            // receives the whole chain and must apply it itself.
            draw(sized.semantics { contentDescription = label })
        } else if (MarkdownImages.isWeb(img.url)) {
            // atOnce only seeds WebPicture's remembered gate. An http address therefore always
            // starts behind a tap, even when webAtOnce is set.
            WebPicture(
                img.url,
                label,
                // Сразу — только если разрешено и адрес https.
                atOnce = images != null && images.webAtOnce && img.url.startsWith("https://", ignoreCase = true),
                max = maxW,
                corner = corner,
            )
        } else {
            // This is reached for non-web addresses that find cannot resolve, including every
            // non-web address when no provider or no find is present.
            PictureLine(label, "нет файла", missing = true)
        }
        // The caption uses the raw alt rather than label, so a fallback file name is not repeated
        // as a caption.
        if (page != null && img.alt.isNotBlank()) page.caption(img.alt)
    }
}

/** Веб-картинка: пока не разрешена — строка «Показать картинку», затем
 * загрузка и превью по пропорциям картинки. Сбой — строка с именем
 * («не загрузилась»). */
@Composable
private fun WebPicture(
    url: String,
    name: String,
    atOnce: Boolean,
    max: Dp = InlinePictureMax,
    corner: Dp = 12.dp,
) {
    // Keyed on url: a new address resets the gate to atOnce, but a changed atOnce for the same
    // address keeps the current state.
    val show = remember(url) { mutableStateOf(atOnce) }
    // The early return happens before the bitmap state and the effect exist, so nothing loads
    // until the tap flips show and recomposes.
    if (!show.value) {
        PictureLine(name, "Показать картинку", missing = false, onClick = { show.value = true })
        return
    }
    val bitmap = remember(url) { mutableStateOf<androidx.compose.ui.graphics.ImageBitmap?>(null) }
    val failed = remember(url) { mutableStateOf(false) }
    // Keyed on url, so a new address restarts loading. A null result is the only failure signal.
    LaunchedEffect(url) {
        val result = loadWebPicture(url, 1600)
        if (result == null) failed.value = true else bitmap.value = result
    }
    // The bitmap is checked before failed, so a loaded image wins. coerceAtLeast(1) on the height
    // keeps the ratio from dividing by zero.
    bitmap.value?.let { img ->
        Image(
            bitmap = img,
            contentDescription = name,
            modifier = Modifier
                .widthIn(max = max)
                .fillMaxWidth()
                .aspectRatio((img.width.toFloat() / img.height.coerceAtLeast(1)).coerceIn(0.4f, 3f))
                .clip(RoundedCornerShape(corner)),
            contentScale = ContentScale.Crop,
        )
        return
    }
    // A failed load shows the name with the broken-image icon and cannot be retried from here.
    if (failed.value) {
        PictureLine(name, "не загрузилась", missing = true)
        return
    }
    // Идёт загрузка — плейсхолдер с индикатором.
    Box(
        modifier = Modifier
            .width(InlinePictureMax)
            .aspectRatio(4f / 3f)
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerHigh),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner box always uses InlinePictureMax width and a 12.dp corner, ignoring the max
        // and corner passed in.
        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
    }
}

/** Строка картинки: иконка, короткое имя, подпись; при [onClick] — кликабельна. */
@Composable
fun PictureLine(name: String, note: String?, missing: Boolean, height: Dp = 40.dp, onClick: (() -> Unit)? = null) {
    val shape = RoundedCornerShape(10.dp)
    // clickable is applied after clip and background, so the ripple follows the rounded shape. It
    // comes before padding, so the whole row is tappable. note doubles as the accessibility click
    // label.
    val tap = if (onClick != null) Modifier.clickable(onClickLabel = note, onClick = onClick) else Modifier
    Row(
        modifier = Modifier
            .widthIn(max = InlinePictureMax)
            .heightIn(min = height)
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
            .then(tap)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description because the name text beside it already says what the row
        // is.
        Icon(
            imageVector = if (missing) Icons.Outlined.BrokenImage else Icons.Outlined.Image,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.width(8.dp))
        // fill = false lets the text column shrink to fit without stretching. MiddleEllipsis keeps
        // both ends of a long name visible.
        Column(Modifier.weight(1f, fill = false)) {
            AppText(name, style = MaterialTheme.typography.bodyMedium, overflow = TextOverflow.MiddleEllipsis, maxLines = 1)
            // The note is tinted primary only when the row is clickable, which marks it as an
            // action.
            if (note != null) {
                AppText(
                    note,
                    style = MaterialTheme.typography.labelMedium,
                    color = if (onClick != null) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    }
}

/** Предельная ширина встроенной картинки в ленте — не на всё полотно. */
val InlinePictureMax = 320.dp
