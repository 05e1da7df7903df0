/*
 * Lays out rows of dashboard tiles in Compose: BentoRow places its tiles side by side, or stacks
 * them when any tile reports that its title cannot fit. BentoRow shares a MutableState<Boolean>
 * through LocalTilesCramped. Each tile's TileHead sets that state during measurement, which
 * recomposes the row as a Column. The state is recreated as false whenever the row width or font
 * scale changes, so the side-by-side layout is tried again. BentoTile renders a text tile, or
 * hands off to PictureTile when it is given an image slot.
 */
package com.zenmerex.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 一行便当格子,默认横排。
 *
 * 任一格子标题里最长的词连格子整宽都放不下时,该格子在测量时置位 [LocalTilesCramped],整行改为竖排。
 * 行宽或系统字号变化后重新判定。
 */
@Composable
fun BentoRow(
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    BoxWithConstraints(modifier.fillMaxWidth().padding(top = 10.dp)) {
        // A new state starting at false is created whenever maxWidth or fontScale changes. This
        // resets a previous stacked decision so the tiles are measured side by side again.
        val narrow = remember(maxWidth, LocalDensity.current.fontScale) {
            mutableStateOf(false)
        }
        // Tiles read this through LocalTilesCramped. Writing true from a tile's measure pass
        // invalidates the read of narrow.value below, and the next composition switches to the
        // Column branch.
        CompositionLocalProvider(LocalTilesCramped provides narrow) {
            // 竖排时格子以 StackedTiles 作为作用域;横排时用 IntrinsicSize.Min 让同行格子等高。
            if (narrow.value) Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) { val Stacked = StackedTiles
                // content needs a RowScope receiver even inside the Column, so StackedTiles is
                // passed as that receiver.
                content(Stacked) }
            else Row(
                Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) { content() }
        }
    }
}

/**
 * 便当格子。
 *
 * 布局:标题和指针坐第一行;数字和说明在下;脚注贴底。
 * 给了 preview 或 backdrop 时改用 [PictureTile]。
 */
@Composable
fun BentoTile(
    title: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    hue: Hue = Hue.Accent,
    value: String? = null,
    figure: String? = null,
    unit: String? = null,
    onClick: (() -> Unit)? = null,
    footer: (@Composable () -> Unit)? = null,
    backdrop: (@Composable BoxScope.() -> Unit)? = null,
    preview: (@Composable () -> Unit)? = null,
) {
    // Either image slot selects PictureTile. icon, hue, figure, unit and footer are not passed on,
    // so they have no effect in that case.
    if (preview != null || backdrop != null)
        PictureTile(title, modifier, value, onClick, preview, backdrop)
    else
        CardSurface(
            modifier = modifier.fillMaxHeight().heightIn(min = 108.dp),
            onClick = onClick,
        ) {
            // The end padding is narrower than the start padding, presumably to leave room for the
            // chevron.
            Column(Modifier.padding(start = 16.dp, top = 14.dp, end = 12.dp, bottom = 14.dp)) {
                // 可点的格子在标题行末尾带箭头。
                TileHead(title, icon, hue, onClick != null)

                // 数字和单位按底边对齐。
                if (figure != null) Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.Bottom) {
                    AppText(
                        figure,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        style = MaterialTheme.typography.headlineMedium.copy(fontSize = 30.sp, letterSpacing = (-0.8).sp, lineHeight = 34.sp),
                    )
                    if (unit != null) AppText(
                        unit,
                        Modifier.padding(start = 2.dp, bottom = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleSmall.copy(fontSize = 15.sp),
                    )
                }
                // The caption may wrap to two lines before it is ellipsized, while the figure
                // above is kept to one line.
                if (value != null) AppText(value, Modifier.padding(top = 2.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, overflow = TextOverflow.Ellipsis, maxLines = 2, style = quietStyle())

                if (footer != null) {
                    // The weighted Spacer takes the leftover height so the footer sits at the
                    // bottom. The 10.dp minimum keeps a gap when there is no leftover height.
                    Spacer(Modifier.weight(1f).heightIn(min = 10.dp))
                    OnCard(footer)
                }
            }
        }
}

/** 由 BentoRow 提供的竖排开关,格子在测量时置位;行外为 null。 */
private val LocalTilesCramped = staticCompositionLocalOf<MutableState<Boolean>?> { null }

/**
 * 标题行:图标、标题、箭头。
 *
 * 标题里最长的词在图标和箭头之间放不下时,标题换到下方独占一行;连整行宽都放不下时,通知 BentoRow 改为竖排。
 */
@Composable
private fun TileHead(
    title: String,
    icon: ImageVector?,
    hue: Hue,
    chevron: Boolean,
) {
    val style = MaterialTheme.typography.titleSmall.copy(fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
    val measurer = rememberTextMeasurer()
    // The result is compared with pixel widths in the measure policy. It is recomputed only when
    // the title, style or measurer changes.
    val widest = remember(title, style, measurer) { widestWordWidth(title, style, measurer) }
    // This is null outside a BentoRow, so tiles placed elsewhere never try to stack.
    val cramped = LocalTilesCramped.current
    val measurePolicy = remember(widest, icon, cramped) {
        // The content lambda always emits exactly three children, with an empty Box standing in
        // for a missing icon or chevron. The three-way destructuring therefore always succeeds.
        MeasurePolicy { measurables, constraints ->
            val (iconMeasurable, titleMeasurable, chevronMeasurable) = measurables
            // Icon and chevron are measured with Constraints(), so they take their natural size.
            // An empty Box gets width 0.
            val loose = Constraints()
            val iconPlaceable = iconMeasurable.measure(loose)
            val chevronPlaceable = chevronMeasurable.measure(loose)
            val gap = if (icon != null) 8.dp.roundToPx() else 0
            // Example: a maxWidth of 300, an icon of 56, a gap of 16 and a chevron of 40 give a
            // room of 188.
            val room = (constraints.maxWidth - iconPlaceable.width - gap - chevronPlaceable.width).coerceAtLeast(0)
            // The 0.94 factor leaves some slack. With a room of 188 the limit is 176.72, so a
            // widest word of 180 moves the title below the icon.
            if (constraints.hasBoundedWidth && widest > room * 0.94f) {
                // This uses the full width, not the room. In the example, stacking starts only
                // when the widest word exceeds 282.
                if (cramped != null && widest > constraints.maxWidth * 0.94f) {
                    cramped.value = true
                }
                // 标题换到图标和箭头下方。
                val rowHeight = maxOf(iconPlaceable.height, chevronPlaceable.height)
                val drop = 6.dp.roundToPx()
                // In the wrapped layout the title may use the whole tile width beneath the icon
                // row.
                val titlePlaceable = titleMeasurable.measure(Constraints(maxWidth = constraints.maxWidth))
                // The height is the icon row, plus a 6.dp drop, plus the title height.
                layout(constraints.maxWidth, rowHeight + drop + titlePlaceable.height) {
                    iconPlaceable.place(0, (rowHeight - iconPlaceable.height) / 2)
                    // The chevron is pinned to the right edge, vertically centred within the icon
                    // row.
                    chevronPlaceable.place(constraints.maxWidth - chevronPlaceable.width, (rowHeight - chevronPlaceable.height) / 2)
                    titlePlaceable.place(0, rowHeight + drop)
                }
            } else {
                // The title is limited to the space between the icon and the chevron. Under
                // unbounded width it is left unconstrained.
                val titlePlaceable = titleMeasurable.measure(
                    Constraints(maxWidth = if (!constraints.hasBoundedWidth) Int.MAX_VALUE else room),
                )
                val height = maxOf(iconPlaceable.height, maxOf(titlePlaceable.height, chevronPlaceable.height))
                // With bounded width the head fills the tile, which keeps the chevron at the far
                // end. Otherwise the head is the sum of its parts.
                val width = if (constraints.hasBoundedWidth) constraints.maxWidth
                else iconPlaceable.width + gap + titlePlaceable.width + chevronPlaceable.width
                // All three children are centred vertically on the tallest of them.
                layout(width, height) {
                    iconPlaceable.place(0, (height - iconPlaceable.height) / 2)
                    titlePlaceable.place(iconPlaceable.width + gap, (height - titlePlaceable.height) / 2)
                    chevronPlaceable.place(width - chevronPlaceable.width, (height - chevronPlaceable.height) / 2)
                }
            }
        }
    }
    Layout(
        content = {
            if (icon != null) IconTile(icon, hue, size = 28.dp) else Box(Modifier)
            WholeWordsText(title, style, MaterialTheme.colorScheme.onSurface, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (chevron) Icon(
                Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.outline,
            ) else Box(Modifier)
        },
        measurePolicy = measurePolicy,
    )
}

/**
 * This padding is shared by the gradient caption and the preview layout.
 */
private val PICTURE_PAD = 16.dp

/**
 * 带图的格子。
 *
 * 有 backdrop 时图铺满整张卡片,标题压在底部渐变上;否则 preview 在上,标题和说明贴底。
 */
@Composable
private fun PictureTile(
    title: String,
    modifier: Modifier,
    value: String?,
    onClick: (() -> Unit)?,
    preview: (@Composable () -> Unit)?,
    backdrop: (@Composable BoxScope.() -> Unit)?,
) {
    val titleStyle = MaterialTheme.typography.titleMedium.copy(fontSize = 17.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp)
    CardSurface(
        modifier = modifier.fillMaxHeight().heightIn(min = 108.dp),
        onClick = onClick,
    ) {
        // 整张卡片是这张图的窗口,标题压在底部。
        if (backdrop != null) Box(
            Modifier.fillMaxSize().clip(CardShape),
            contentAlignment = Alignment.TopStart,
        ) {
            // The backdrop is drawn first, so the caption Column that follows is painted over it.
            backdrop()
            // 底部渐变托住白字。
            Column(
                Modifier.align(Alignment.BottomStart).fillMaxWidth()
                    .background(
                        Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.5f))),
                    )
                    .padding(start = PICTURE_PAD, top = 22.dp, end = PICTURE_PAD, bottom = PICTURE_PAD),
            ) {
                // In the backdrop layout the title and caption are fixed to white on the dark
                // gradient, not theme colours.
                AppText(title, color = Color.White, overflow = TextOverflow.Ellipsis, maxLines = 1, style = titleStyle)
                if (value != null) AppText(value, color = Color.White.copy(alpha = 0.88f), overflow = TextOverflow.Ellipsis, maxLines = 1, style = quietStyle())
            }
        }
        else Column(Modifier.fillMaxSize().padding(PICTURE_PAD)) {
            Box(Modifier.fillMaxWidth().clipToBounds()) { OnCard { preview?.invoke() } }
            // The weighted spacer pushes the title and caption to the bottom of the card.
            Spacer(Modifier.weight(1f).heightIn(min = 10.dp))
            AppText(title, overflow = TextOverflow.Ellipsis, maxLines = 1, style = titleStyle)
            // Unlike BentoTile, the caption here is limited to a single line.
            if (value != null) AppText(value, color = MaterialTheme.colorScheme.onSurfaceVariant, overflow = TextOverflow.Ellipsis, maxLines = 1, style = quietStyle())
        }
    }
}
