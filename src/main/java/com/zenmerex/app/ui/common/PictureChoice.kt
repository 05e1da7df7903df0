/*
 * Provides image-based pickers built from Compose cards. PictureChoices lays out one PictureCell
 * per option, either sharing the row width or scrolling at a fixed cell width. Each cell draws the
 * caller's picture inside a frame whose shape depends on PictureFrame. PictureTile is a standalone
 * selectable tile with a gap ring, a lock marker and an optional sub-line. PictureLine and
 * PictureBadge are small drawing pieces that callers can put inside those pictures.
 */
package com.zenmerex.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.theme.LocalAppTokens

// Картиночный выбор. Фрейм рисунка (вертикальный / широкий / квадратный)
// задаётся аргументом.
private val SCROLLED_PICTURE = 84.dp
/**
 * Threshold for switching layout: with 4 or fewer options the cells share the width by weight, and
 * with 5 or more the row scrolls and each cell is fixed at SCROLLED_PICTURE (84 dp).
 */
private const val PICTURES_IN_A_ROW = 4

/**
 * Ряд картинок для выбора значения. [PictureFrame] решает форму рисунка.
 * Если вариантов больше [PICTURES_IN_A_ROW], ряд прокручивается по горизонтали,
 * иначе ячейки делят ширину поровну. Варианты «скоро» приглушены (0,45) и недоступны.
 */
@Composable
fun <T> PictureChoices(
    options: List<PictureOption<T>>,
    selected: T?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    frame: PictureFrame = PictureFrame.Phone,
    title: String? = null,
    note: String? = null,
    onSelect: (T) -> Unit
) {
    // For example, 5 options give scrolled = true, while 4 options give four cells of equal weight
    // that must fit the card's width.
    val scrolled = options.size > PICTURES_IN_A_ROW
    CardSurface(modifier = modifier.fillMaxWidth()) {
        Column {
            if (title != null) {
                AppText(
                    text = title,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 14.dp)
                )
            }
            // Vertical padding depends on the optional texts: the top is 6 dp under a title and 16
            // dp without one; the bottom is 4 dp above a note and 16 dp without one.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (scrolled) Modifier.horizontalScroll(rememberScrollState()) else Modifier)
                    .padding(start = 8.dp, end = 8.dp, top = if (title != null) 6.dp else 16.dp, bottom = if (note != null) 4.dp else 16.dp)
            ) {
                // A "soon" option can never show as selected or take clicks, even when its value
                // equals selected. A click on an enabled cell calls onSelect with its value even
                // if that value is already selected.
                options.forEach { opt ->
                    PictureCell(
                        option = opt,
                        selected = opt.value == selected && !opt.soon,
                        enabled = enabled && !opt.soon,
                        frame = frame,
                        modifier = if (scrolled) Modifier.width(SCROLLED_PICTURE) else Modifier.weight(1f),
                        onClick = { onSelect(opt.value) }
                    )
                }
            }
            if (note != null) {
                AppText(
                    text = note,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 14.dp)
                )
            }
        }
    }
}

/**
 * Draws one option as a radio-style column: a frame of at most picW wide, a check mark when
 * selected, a one-line title, and a "скоро" label for options that are not yet available.
 * Descendants are not merged, so a "soon" cell gets an explicit description that adds the suffix
 * to the title.
 */
@Composable
private fun <T> PictureCell(
    option: PictureOption<T>,
    selected: Boolean,
    enabled: Boolean,
    frame: PictureFrame,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // Read once here so the halo, the border and the check badge all use the same primary colour.
    val accent = MaterialTheme.colorScheme.primary
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .clickable(enabled = enabled, role = Role.RadioButton, onClick = withTap(onClick))
            .semantics(mergeDescendants = false) {
                this.selected = selected
                if (option.soon) contentDescription = option.title + ": скоро"
            }
            .padding(horizontal = 4.dp, vertical = 6.dp)
            .alpha(if (option.soon) 0.45f else 1f),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Наибольшая ширина рисунка зависит от фрейма.
        val picW = when (frame) {
            PictureFrame.Phone -> 84.dp
            PictureFrame.Screen -> 156.dp
            else -> 76.dp
        }
        // The cell fills the width it is given, up to the frame's cap. For example, a 60 dp
        // weighted cell with the Phone frame stays at 60 dp, while a wider cell stops at 84 dp.
        Box(modifier = Modifier.widthIn(max = picW).fillMaxWidth()) {
            // Each frame is padded 6 dp at the top and end, so the 24 dp check badge aligned
            // TopEnd sits over the frame's corner instead of covering the picture.
            when (frame) {
                // Вертикальный экран (0,60).
                PictureFrame.Phone -> Box(
                    modifier = Modifier
                        .padding(top = 6.dp, end = 6.dp)
                        .fillMaxWidth()
                        .aspectRatio(0.6f)
                        .then(
                            if (selected) Modifier
                                .border(3.dp, accent.copy(alpha = 0.25f), RoundedCornerShape(18.dp))
                                .padding(3.dp)
                            else Modifier
                        )
                        .clip(RoundedCornerShape(15.dp))
                        .border(2.dp, if (selected) accent else MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(15.dp))
                        .background(pageColor())
                        .padding(6.dp)
                ) { option.picture(this) }

                // Широкая картинка (1,42).
                PictureFrame.Screen -> Box(
                    modifier = Modifier
                        .padding(top = 6.dp, end = 6.dp)
                        .fillMaxWidth()
                        .aspectRatio(1.42f)
                        .then(
                            if (selected) Modifier
                                .border(2.dp, accent, RoundedCornerShape(14.dp))
                                .padding(3.dp)
                            else Modifier
                        )
                        .clip(RoundedCornerShape(11.dp))
                        .border(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = if (selected) 0f else 1f), RoundedCornerShape(11.dp))
                ) { option.picture(this) }

                // Квадратный фрейм (1,1); у Circle он круглый.
                else -> {
                    // Frames other than Phone and Screen fall into this square branch. The 4 dp
                    // padding is applied whether or not the cell is selected, so the 3 dp
                    // selection border does not change the picture's size.
                    val shape = if (frame == PictureFrame.Circle) CircleShape else RoundedCornerShape(16.dp)
                    Box(
                        modifier = Modifier
                            .padding(top = 6.dp, end = 6.dp)
                            .fillMaxWidth()
                            .aspectRatio(1f)
                            .then(if (selected) Modifier.border(3.dp, accent, shape) else Modifier)
                            .padding(4.dp)
                            .clip(shape)
                    ) { option.picture(this) }
                }
            }
            // Drawn after the frame so it stacks on top of the picture at the outer box's top-end
            // corner.
            if (selected) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(24.dp)
                        .clip(CircleShape)
                        .background(accent),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Check,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onPrimary,
                        modifier = Modifier.size(16.dp)
                    )
                }
            }
        }
        // Single-line title with no wrapping that shrinks in 0.25 sp steps, from the bodyMedium
        // size down to 8 sp, until it fits the cell width.
        AppText(
            text = option.title,
            style = MaterialTheme.typography.bodyMedium,
            color = if (selected) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = if (selected) FontWeight.SemiBold else null,
            textAlign = TextAlign.Center,
            autoSize = TextAutoSize.StepBased(8.sp, MaterialTheme.typography.bodyMedium.fontSize, 0.25.sp),
            softWrap = false,
            maxLines = 1,
            modifier = Modifier.padding(top = 10.dp)
        )
        // Shown in addition to the alpha set on the whole column, so "soon" cells are both faded
        // and labelled.
        if (option.soon) {
            AppText(
                text = "скоро",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Строка-заглушка на фоне карточки: цветная точка и линия.
 */
@Composable
fun PictureLine(dot: Color, modifier: Modifier = Modifier) {
    // Placeholder row: a 7 dp coloured dot, then a 3 dp bar that takes all remaining width by
    // weight. Both sit on a rounded card-coloured strip with a 4 dp gap below it, so several rows
    // stack into a list.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 4.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(cardColor())
            .padding(horizontal = 5.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(modifier = Modifier.size(7.dp).clip(CircleShape).background(dot))
        Box(
            modifier = Modifier
                .padding(start = 5.dp)
                .weight(1f)
                .height(3.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.outline)
        )
    }
}

/** Бейдж на картинке: скруглённый квадрат и кружок со счётчиком. */
@Composable
fun BoxScope.PictureBadge(count: Int) {
    // As a BoxScope extension it centres itself inside the caller's Box, which is normally the
    // picture slot of a cell or tile.
    Box(modifier = Modifier.align(Alignment.Center).size(30.dp)) {
        Box(
            modifier = Modifier
                .size(26.dp)
                .align(Alignment.BottomStart)
                .clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.primary)
        )
        // The counter circle is pushed 2 dp right and 2 dp up, so it sticks out of the 30 dp
        // container past the square's corner. The count is printed as given on a single line.
        Box(
            modifier = Modifier
                .size(14.dp)
                .align(Alignment.TopEnd)
                .offset(2.dp, (-2).dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.error),
            contentAlignment = Alignment.Center
        ) {
            AppText(
                text = count.toString(),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onError,
                maxLines = 1
            )
        }
    }
}

/**
 * Плитка значения-картинки: рисунок во фрейме, выбор — обводка accent с зазором
 * и отметка в углу, подпись 13/600, под ней необязательное значение [sub].
 * Закрытая плитка ([locked]) приглушена, недоступна и помечена замком.
 */
@Composable
fun PictureTile(
    title: String,
    on: Boolean,
    modifier: Modifier = Modifier,
    sub: String? = null,
    height: Dp = 78.dp,
    width: Dp? = null,
    radius: Dp = 18.dp,
    background: Color? = null,
    backgroundBrush: Brush? = null,
    locked: Boolean = false,
    onClick: () -> Unit,
    picture: @Composable BoxScope.() -> Unit
) {
    // Tile semantics merge all children into one node, so the title, the sub-text and the locked
    // state are read out together from the joined description.
    val accent = MaterialTheme.colorScheme.primary
    val shape = RoundedCornerShape(radius)
    Column(
        modifier = modifier
            .clickable(enabled = !locked, role = Role.RadioButton, onClick = withTap(onClick))
            .semantics(mergeDescendants = true) {
                this.selected = on
                // Missing parts are dropped before joining. For example, title "A", sub null and
                // locked true give "A, закрыто".
                contentDescription = listOfNotNull(title, sub, if (locked) "закрыто" else null).joinToString(", ")
            },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // With width set the tile has that fixed width; otherwise it fills its parent. The height
        // is always fixed (78 dp by default).
        Box(
            modifier = (if (width != null) Modifier.width(width) else Modifier.fillMaxWidth())
                .height(height)
        ) {
            // Holds the clipped background and the picture. The selection ring is added before the
            // clip, so it can extend past the tile's shape.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    // Обводка выбора рисуется с зазором 3 dp вокруг плитки.
                    .then(
                        if (on) Modifier.drawBehind {
                            // The rounded rect grows by gap on every side, with its corner radius
                            // grown by 3 dp to match. For example, with the default 18 dp radius
                            // the ring's corners are 21 dp and it reaches 3 dp beyond each edge.
                            val gap = 3.dp.toPx()
                            drawRoundRect(
                                color = accent,
                                topLeft = Offset(-gap, -gap),
                                size = Size(size.width + 2 * gap, size.height + 2 * gap),
                                cornerRadius = CornerRadius((radius + 3.dp).toPx())
                            )
                        } else Modifier
                    )
                    .clip(shape)
                    .then(
                        when {
                            // A brush wins over a plain colour when both are given; with neither,
                            // the tile has no background of its own.
                            backgroundBrush != null -> Modifier.background(backgroundBrush)
                            background != null -> Modifier.background(background)
                            else -> Modifier
                        }
                    )
                    .alpha(if (locked) 0.75f else 1f),
                contentAlignment = Alignment.Center
            ) { picture() }
            // Lock marker: a small semi-transparent dark circle inset 6 dp from the top-end
            // corner. The tile's contents are also dimmed to 0.75 alpha, and clicks are turned off
            // for a locked tile.
            if (locked) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp)
                        .size(24.dp)
                        .clip(CircleShape)
                        .background(Color(0x99000000)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Filled.Lock,
                        // Декоративный значок: описание несёт родитель.
                        contentDescription = null,
                        tint = Color(0xFFF2C14E),
                        modifier = Modifier.size(15.dp)
                    )
                }
            }
            // Drawn after the lock marker, so on a tile that is both locked and selected the check
            // is on top. The offset moves it 6 dp right and up, across the ring's corner.
            if (on) {
                // The outer 29 dp circle in card colour, padded 2.5 dp on each side, leaves a 24
                // dp accent circle inside. This gives the check a card-coloured rim that separates
                // it from the ring.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(6.dp, (-6).dp)
                        .size(29.dp)
                        .clip(CircleShape)
                        .background(cardColor())
                        .padding(2.5.dp)
                        .clip(CircleShape)
                        .background(accent),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Check,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onPrimary,
                        modifier = Modifier.size(16.dp)
                    )
                }
            }
        }
        // The title stays in onSurfaceVariant whether or not the tile is selected; selection is
        // shown only by the ring and the check.
        AppText(
            text = title,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            lineHeight = 16.sp,
            maxLines = 1,
            modifier = Modifier.padding(top = 7.dp)
        )
        if (sub != null) {
            // The tokens can be null, and then the sub-line falls back to onSurfaceVariant. The
            // text shrinks from 11.5 sp down to 9.5 sp so it stays on one line.
            val tokens = LocalAppTokens.current
            AppText(
                text = sub,
                lineHeight = 14.sp,
                fontWeight = FontWeight.Medium,
                color = tokens?.text50 ?: MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                autoSize = TextAutoSize.StepBased(9.5.sp, 11.5.sp, 0.25.sp),
                softWrap = false,
                maxLines = 1,
                modifier = Modifier.padding(top = 1.dp)
            )
        }
    }
}
