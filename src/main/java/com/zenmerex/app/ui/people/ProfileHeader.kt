/*
 * Draws a person's profile header that morphs, by a fraction `open`, from a round avatar with
 * name, status and action tiles into a full-width photo with the text and tiles laid over it.
 * ProfileHeader works out the tile grid and the collapsed and expanded heights from text
 * measurements, then reports the scroll distance that drives `open` back to the caller. When a
 * gallery holds several photos, a pager and tap zones on the photo keep the gallery's index and
 * the pager's page in step. The glass look uses one HazeState: the photo is the blur source, and
 * the scrim and tiles blur it.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import androidx.compose.ui.unit.Density
import com.zenmerex.app.platform.PlatformInfo
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.PremiumBadge
import com.zenmerex.app.ui.common.WholeWordsText
import com.zenmerex.app.ui.common.widestWordWidth
import com.zenmerex.app.ui.common.withTap
import dev.chrisbanes.haze.HazeInput
import dev.chrisbanes.haze.HazeProgressive
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.blur.HazeBlurStyle
import dev.chrisbanes.haze.blur.HazeColorEffect
import dev.chrisbanes.haze.blur.hazeBlur
import dev.chrisbanes.haze.hazeSource

private fun headerTopColor(tone: PersonTone, dark: Boolean): Color {
    // The tone's dark shade, pulled further toward black in dark mode.
    return if (dark) lerp(tone.dark, Color.Black, 0.35f) else lerp(tone.dark, Color.Black, 0.12f)
}

/**
 * Only the label and icon depend on `muted`; `onMute` is passed through unchanged, so the caller
 * must flip the muted state itself for the button to change.
 */
fun muteButton(muted: Boolean, onMute: () -> Unit) = HeaderButton(
    if (muted) "Включить звук" else "Без звука",
    if (muted) Icons.Outlined.NotificationsOff else Icons.Outlined.NotificationsActive,
    onMute,
)

/**
 * `open` is used directly as the lerp fraction, with 0 for collapsed and 1 for fully open; nothing
 * here clamps it. `onDistance` receives the opening distance in px after each composition.
 */
@Composable
fun ProfileHeader(
    modifier: Modifier = Modifier,
    width: Dp,
    name: String,
    status: String,
    tone: PersonTone,
    dark: Boolean,
    picture: ImageBitmap?,
    initials: String,
    personId: String,
    open: Float,
    onAvatar: () -> Unit,
    buttons: List<HeaderButton>,
    busy: Boolean = false,
    onDistance: (Float) -> Unit = { },
    avatarContent: (@Composable (Dp) -> Unit)? = null,
    gallery: ProfileGallery? = null,
    onFull: (() -> Unit)? = null,
    badge: String? = null,
) {
    val d = LocalDensity.current
    // The status bar inset is converted to dp so that every layout figure below stays in dp.
    val statusBar = with(d) { WindowInsets.statusBars.getTop(d).toDp() }
    val avatarSize = 100.dp
    // Height of the top bar area: the status bar plus 56dp. The collapsed avatar starts at this y.
    val baseHeight = statusBar + 56.dp

    val labelStyle = MaterialTheme.typography.labelLarge.copy(fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    val measurer = rememberTextMeasurer()
    val labels = buttons.map { it.label }
    // Widest single word among all labels, in px, or 0 when there are no buttons.
    val biggestWord = remember(labels, labelStyle, measurer) { labels.maxOfOrNull { widestWordWidth(it, labelStyle, measurer) } ?: 0 }
    // How many columns the buttons are split into: four or more whose widest word
    // doesn't fit one row go into two rows.
    val columnCount = if (buttons.size >= 4 && biggestWord * 0.85f > shareOf(d, width, buttons.size) * 0.94f) (buttons.size + 1) / 2 else buttons.size.coerceAtLeast(1)
    // Ceiling division. With 5 crowded buttons, columnCount is (5+1)/2 = 3 and rowCount is 2, so
    // the rows hold 3 and 2 tiles. With no buttons, columnCount is coerced to 1 and rowCount is 0.
    val rowCount = (buttons.size + columnCount - 1) / columnCount
    val labelShare = shareOf(d, width, columnCount)
    // Labels go on two lines when a multi-word one is too wide for its tile on one.
    val wrapLabels = remember(labels, labelStyle, labelShare, measurer) {
        // Single-word labels never set this flag; only labels containing a space, measured
        // unwrapped, are compared with the share.
        labels.any { it.trim().contains(' ') && measurer.measure(it, labelStyle, softWrap = false, maxLines = 1).size.width > labelShare }
    }
    val wrappedLabelPx = remember(labels, labelStyle, labelShare, measurer) {
        // Measured with the share as the max width and up to two lines. coerceAtLeast(1) keeps the
        // constraint valid when shareOf returns 0.
        labels.maxOfOrNull { measurer.measure(it, labelStyle, maxLines = 2, constraints = Constraints(maxWidth = labelShare.coerceAtLeast(1))).size.height } ?: 0
    }
    val singleLineLabelPx = remember(labels, labelStyle, measurer) {
        labels.maxOfOrNull { measurer.measure(it, labelStyle, softWrap = false, maxLines = 1).size.height } ?: 0
    }
    // One label height is used for every tile, so all tiles in the grid come out the same height.
    val labelHeight = with(d) { (if (wrapLabels) wrappedLabelPx else singleLineLabelPx).toDp() }
    // Tile height fits the icon and the tallest label.
    val tileHeight = maxOf(64.dp, labelHeight + 43.dp)
    val tilesGap = 8.dp
    val buttonsHeight = rowCount * tileHeight + tilesGap * (rowCount - 1)
    // The 14dp and 16dp match the name's collapsed offset under the avatar and the buttons' bottom
    // padding. With a 24dp status bar and one 64dp row: 24+56+100+14+30+22+22+64+16 = 348dp.
    val collapsed = baseHeight + avatarSize + 14.dp + 30.dp + 22.dp + 22.dp + buttonsHeight + 16.dp
    // Expanded makes the photo roughly square below the status bar. With width 360dp and the
    // figures above, expanded = max(348, 384) = 384dp, and at open 0.5 the height is 366dp.
    val expanded = maxOf(collapsed, statusBar + width)
    val height = lerp(collapsed, expanded, open)
    // Scroll distance over which the header opens, at least 200dp.
    val openDistance = with(d) { maxOf(expanded - collapsed, 200.dp).toPx() }
    // Runs after every successful composition, so the caller always has the distance for the
    // current width, insets and labels.
    SideEffect { onDistance(openDistance) }

    // Half open is the point where this description, the avatar tap action and the pager all
    // switch.
    val localStateDescription = when {
        open > 0.5f -> "Фото раскрыто"
        else -> "Фото свёрнуто"
    }

    val headerTop = headerTopColor(tone, dark)
    val haze = remember { HazeState() }
    // Glass needs both a photo, which acts as the blur source, and a platform able to render it.
    // When glass is false, no hazeSource is set and no hazeBlur is applied.
    val glass = picture != null && PlatformInfo.canGlass
    val headerBottom = lerp(tone.dark, Color.Black, if (dark) 0.55f else 0.3f)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(bottomStart = 0.dp, bottomEnd = 0.dp))
            .background(Brush.verticalGradient(listOf(headerTop, headerBottom)))
            .semantics { stateDescription = localStateDescription },
    ) {
        // A radial light behind the collapsed avatar.
        Box(
            Modifier
                .matchParentSize()
                .background(
                    Brush.radialGradient(
                        listOf(Color.White.copy(alpha = 0.16f), Color.Transparent),
                        center = Offset(with(d) { width.toPx() } / 2f, with(d) { (baseHeight + avatarSize / 2).toPx() }),
                        radius = with(d) { 180.dp.toPx() },
                    )
                )
        )

        // Collapsed, the avatar sits centred under the top bar; opening, it grows to fill the header.
        val avatarWidth = lerp(avatarSize, width, open)
        // Uses the already interpolated header height, so at open 1 the photo covers the whole
        // header, status bar included. At open 0.5 and width 360dp, avatarWidth is 230dp and
        // avatarX is 65dp.
        val avatarHeight = lerp(avatarSize, height, open)
        val avatarX = lerp((width - avatarSize) / 2, 0.dp, open)
        val avatarY = lerp(baseHeight, 0.dp, open)
        val avatarCorner = lerp(avatarSize / 2, 0.dp, open)
        val showPager = gallery != null && gallery.count > 1 && open > 0.5f && picture != null

        // Several photos: a pager kept in step with the gallery's current index.
        val pagerState = if (gallery != null && gallery.count > 1) {
            // Recreated only when the gallery instance changes, starting at its current index. The
            // page-count lambda reads gallery.count.
            remember(gallery) { PagerState(currentPage = gallery.index) { gallery.count } }
        } else { null }
        if (pagerState != null && gallery != null) {
            LaunchedEffect(pagerState, gallery) {
                snapshotFlow { pagerState.settledPage }.collect { page ->
                    if (page != gallery.index) gallery.step(page - gallery.index)
                }
            }
            LaunchedEffect(pagerState, gallery, gallery.index) {
                if (pagerState.settledPage != gallery.index && !pagerState.isScrollInProgress) pagerState.animateScrollToPage(gallery.index)
            }
        }
        // Open with a photo: a tap goes full screen when that is offered; otherwise the avatar action runs.
        val expandedTapOpensFullscreen = open > 0.5f && picture != null && onFull != null
        val avatarAction: () -> Unit = when {
            // The !! holds because this branch is only reached when onFull is non-null.
            expandedTapOpensFullscreen -> onFull!!
            else -> onAvatar
        }
        // The branches are ordered: no picture wins first, then collapsed. The last label applies
        // when the photo is open but no full-screen action exists, so the tap runs onAvatar.
        val avatarLabel = when {
            picture == null -> "Выбрать фото"
            open <= 0.5f -> "Открыть фото"
            onFull != null -> "Открыть на весь экран"
            else -> "Свернуть фото"
        }
        // With several photos open, taps on the left and right thirds page through them.
        val avatarTap = if (gallery != null && gallery.count > 1 && open > 0.5f) {
            Modifier
                .pointerInput(gallery, avatarAction) {
                    detectTapGestures(onTap = { offset ->
                        if (offset.x < size.width / 3f && gallery.index > 0) {
                            gallery.step(-1)
                        } else if (offset.x > size.width * 2f / 3f && gallery.index < gallery.count - 1) {
                            gallery.step(1)
                        } else {
                            avatarAction()
                        }
                    })
                }
                .semantics {
                    contentDescription = avatarLabel
                    onClick(label = avatarLabel) { avatarAction(); true }
                }
        } else {
            // Past the first branch, a plain click with the label covers collapsed, single-photo
            // and no-photo states.
            Modifier.clickable(onClickLabel = avatarLabel, onClick = avatarAction)
        }
        // The lambda form of offset reads the moving position during placement rather than
        // composition.
        Box(
            Modifier
                .offset { IntOffset(avatarX.roundToPx(), avatarY.roundToPx()) }
                .size(avatarWidth, avatarHeight)
                .clip(RoundedCornerShape(avatarCorner))
                .then(avatarTap)
        ) {
            if (showPager && pagerState != null && gallery != null) {
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier
                        .fillMaxSize()
                        .then(if (glass) Modifier.hazeSource(haze) else Modifier),
                    beyondViewportPageCount = 1,
                ) { page ->
                    val remote = rememberRemotePicture(gallery.urls.getOrNull(page))
                    // Until a remote image arrives, only the current page falls back to the local
                    // picture; the other pages stay blank.
                    val shown = remote ?: if (page == gallery.index) picture else null
                    if (shown != null) {
                        Image(shown, name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    } else { Box(Modifier.fillMaxSize()) }
                }
            } else if (picture != null) {
                Image(
                    picture,
                    name,
                    Modifier.fillMaxSize().then(if (glass) Modifier.hazeSource(haze) else Modifier),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // A custom avatar receives the collapsed size; otherwise the initials avatar for
                // personId is drawn.
                avatarContent?.invoke(avatarSize) ?: PersonAvatar(initials, personId, avatarSize)
            }
            // The busy overlay covers the avatar box whatever it holds, photo or placeholder.
            if (busy) { Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)), contentAlignment = Alignment.Center) { CircularProgressIndicator(Modifier.size(28.dp), color = Color.White, strokeWidth = 2.dp) } }
        }
        // Page markers over the top of the photo, fading in as it opens.
        if (gallery != null && gallery.count > 1 && open > 0f) {
            // The highlighted marker follows gallery.index, so both swipes and edge taps update
            // it.
            val photoIndex = gallery.index
            Row(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .padding(start = 8.dp, top = statusBar + 6.dp, end = 8.dp)
                    .height(3.dp)
                    .graphicsLayer { alpha = open },
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) { repeat(gallery.count) { i -> Box(Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(2.dp)).background(Color.White.copy(alpha = if (i == photoIndex) 0.95f else 0.35f))) } }
        }
        // Both scrims fade in with open and are not composed at all when collapsed.
        if (open > 0f) {
            // Top scrim under the status bar.
            Box(
                Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .height(statusBar + 88.dp)
                    .graphicsLayer { alpha = open }
                    .background(
                        Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.42f), Color.Transparent))
                    )
            )
            // Bottom scrim behind the name and buttons, blurred where glass is available.
            Box(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(height * 0.45f)
                    .graphicsLayer { alpha = open }
                    .then(
                        if (glass) {
                            // The blur is progressive, from none at the top of the scrim to full
                            // strength at its bottom, where the text and tiles sit.
                            Modifier.hazeBlur(
                                HazeInput.Sources(haze),
                                HazeBlurStyle {
                                    blurRadius(28.dp)
                                    // Intensity rises from 0 to 1 down the scrim, matching the
                                    // darkening gradient applied under it.
                                    progressive(HazeProgressive.verticalGradient(startIntensity = 0f, endIntensity = 1f))
                                },
                            )
                        } else {
                            Modifier
                        }
                    )
                    .background(
                        Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.55f)))
                    )
            )
        }

        // Name and status move from under the avatar to the bottom of the photo, and from centre to start, as the header opens.
        val nameY = lerp(
            baseHeight + avatarSize + 14.dp,
            height - buttonsHeight - 16.dp - 52.dp - 8.dp,
            open,
        )
        // Open, the text sits 8dp above a 52dp block (the 30dp and 22dp rows reserved in the
        // collapsed height) that ends just above the buttons. The bias runs from 0 (centre) to −1
        // (left edge).
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(0, nameY.roundToPx()) }
                .padding(horizontal = 20.dp),
            horizontalAlignment = BiasAlignment.Horizontal(-open),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The name gives way and ellipsizes so the badge stays visible.
                AppText(
                    name,
                    modifier = Modifier.weight(1f, fill = false),
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.headlineSmall.copy(fontSize = 23.sp, lineHeight = 30.sp),
                )
                // Drawn only when a badge text is given; it is then placed 8dp after the name.
                badge?.let { PremiumBadge(it, Modifier.padding(start = 8.dp)) }
            }
            // The status has no line limit, so a long status can run taller than the 22dp reserved
            // for it.
            AppText(
                status,
                color = Color.White.copy(alpha = 0.78f),
                style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp, lineHeight = 22.sp),
            )
        }
        // Action buttons in equal tiles along the bottom, in one or two rows.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(start = 12.dp, end = 12.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) { buttons.chunked(columnCount).forEach { rowButtons ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowButtons.forEach { button ->
                    val shape = RoundedCornerShape(14.dp)
                    // Three looks, ordered: glass blurs the photo behind the tile with a white
                    // tint growing with open; a photo without glass cross-fades from black to
                    // white; with no photo, the black rises from 0.16 to 0.30, reaching 0.23 at
                    // open 0.5.
                    val tileBackground = when {
                        glass && open > 0f -> Modifier
                            .hazeBlur(
                                HazeInput.Sources(haze),
                                HazeBlurStyle {
                                    blurRadius(20.dp)
                                    colorEffects(listOf(HazeColorEffect.tint(Color.White.copy(alpha = open * 0.14f))))
                                    // Used by Haze where the blur cannot be rendered.
                                    fallbackColorEffect(HazeColorEffect.tint(Color.Black.copy(alpha = 0.3f)))
                                },
                            )
                            .background(Color.Black.copy(alpha = 0.16f * (1f - open)), shape)
                        picture != null -> Modifier
                            .background(Color.Black.copy(alpha = (1f - open) * 0.16f))
                            .background(Color.White.copy(alpha = open * 0.18f))
                        else -> Modifier.background(Color.Black.copy(alpha = 0.14f * open + 0.16f))
                    }
                    // Every tile takes an equal weight, so tiles in all rows share one width.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .height(tileHeight)
                            .clip(shape)
                            .then(tileBackground)
                            .clickable(onClick = withTap(button.onClick))
                            .padding(top = 9.dp, bottom = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        // Icon at the top, label at the bottom.
                        verticalArrangement = Arrangement.SpaceBetween,
                    ) { Icon(button.icon, null, Modifier.size(24.dp), tint = Color.White)
                        // When any label needs wrapping, every tile allows two lines, keeping all
                        // labels on the same layout.
                        WholeWordsText(
                            button.label,
                            labelStyle.copy(textAlign = TextAlign.Center),
                            Color.White,
                            maxLines = if (wrapLabels) 2 else 1,
                            overflow = TextOverflow.Ellipsis,
                        ) }
                }
                // Pads a short last row with empty weighted slots. With 3 columns and 2 buttons,
                // one Spacer keeps those tiles as wide as the ones above.
                repeat(columnCount - rowButtons.size) { Spacer(Modifier.weight(1f)) }
            }
        } }
    }
}

/** The width in px that one of [columns] header tiles gives its label: the header less its 16dp sides and 8dp gaps. */
private fun shareOf(d: Density, width: Dp, columns: Int): Int = with(d) {
    // Guards against a zero column count. The result is floored at 0. With width 360dp and 4
    // columns: (360 − 32 − 24) / 4 − 8 = 68dp, then converted to px.
    val n = columns.coerceAtLeast(1)
    ((width - 32.dp - 8.dp * (n - 1)) / n - 8.dp).roundToPx().coerceAtLeast(0)
}
