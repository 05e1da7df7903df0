/*
 * Renders assistant avatars in Compose and lets the user choose one. AssistantAvatar draws a
 * decoded pack image through rememberAvatarImage and FaceImage, or falls back to the name initial
 * on a coloured circle. AvatarPicker lays the catalogue out as a section-by-section grid of
 * AvatarCell tiles, and AvatarSheet wraps it with a preview header, section tabs and an action
 * bar, holding the pending choice locally until confirm hands it to onPick. Tabs and grid share
 * one scroll state: section positions recorded during layout drive both the highlighted tab and
 * the scroll target of a tab tap. AvatarRow and AvatarSaveSheet open the sheet and either pass the
 * pick upward or save it through the client.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppChip
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.ButtonKind
import com.zenmerex.app.ui.common.ButtonSize
import com.zenmerex.app.ui.common.PillButton
import com.zenmerex.app.ui.common.WholeWordsText
import com.zenmerex.app.ui.common.cardColor
import com.zenmerex.app.ui.common.sideways
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/** Rounded shape used for every avatar cell. */
private val CELL = RoundedCornerShape(24.dp)

/**
 * The assistant avatar: the pack's face image, or the name initial on a coloured circle
 * as the fallback.
 */
@Composable
fun AssistantAvatar(
    name: String,
    pack: String?,
    size: Dp,
    modifier: Modifier = Modifier,
    mood: AssistantAvatars.Mood? = AssistantAvatars.Mood.Neutral,
    pose: String? = null,
) {
    // The size is rounded to whole pixels so the image is decoded at its on-screen resolution; the
    // same number is part of the image cache key, so different sizes are decoded separately.
    val px = LocalDensity.current.run { size.roundToPx() }
    // An image is only looked up when a pack is given, and a null mood is treated as Neutral. If
    // the lookup or decode fails, face stays null and the initial fallback below is drawn.
    val face = pack
        ?.let { rememberAvatarImage(AssistantAvatars.poseAssetPaths(it, pose, mood ?: AssistantAvatars.Mood.Neutral), px) }
    if (face != null) {
        FaceImage(face, name, modifier.size(size))
    } else {
        // Fallback circle whose colour comes from both name and pack, so it can differ between two
        // packs for the same name.
        Box(
            modifier
                .size(size)
                .clip(CircleShape)
                .background(Color(AssistantAvatars.color(name, pack))),
            contentAlignment = Alignment.Center,
        ) {
            // The initial scales with the circle at 42% of its diameter; for example, 44.dp gives
            // about 18.5sp.
            AppText(
                AssistantAvatars.initial(name),
                color = Color.White,
                fontSize = (size.value * 0.42f).sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * An image in the avatar's own shape (no rings/circles/frames), drawn to fill the bounds
 * of [modifier].
 */
@Composable
fun FaceImage(
    image: ImageBitmap,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    filterQuality: FilterQuality = FilterQuality.Low,
) {
    // The image is painted in drawBehind, so this Box has no intrinsic size of its own. The
    // caller's modifier must size it, or nothing is visible.
    Box(
        modifier = modifier
            .semantics {
                // A null description leaves the node unlabelled, but it is still reported with the
                // Image role.
                if (contentDescription != null) this.contentDescription = contentDescription
                role = Role.Image
            }
            .drawBehind {
                // The bitmap is stretched to the rounded bounds, so its aspect ratio is not kept
                // when the bounds are not square.
                drawImage(
                    image,
                    dstSize = IntSize(
                        size.width.roundToInt(),
                        size.height.roundToInt(),
                    ),
                    filterQuality = filterQuality,
                )
            },
    )
}

/**
 * The shared avatar picker grid: a "no avatar" cell first (when [onNone] is given) followed
 * by the catalogue, section by section.
 */
@Composable
fun AvatarPicker(
    name: String,
    selected: String?,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    sectionAnchor: (AssistantAvatars.Section) -> Modifier = { Modifier },
    onNone: (() -> Unit)? = null,
) {
    // The column count is derived from the available width in dp, so the grid reflows when the
    // container is resized.
    BoxWithConstraints(modifier.fillMaxWidth()) {
        val columns = AvatarGrid.columns(maxWidth.value)
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Each section header carries the sectionAnchor modifier. This lets AvatarSheet record
            // where the section starts for its tabs and scrolling.
            AssistantAvatars.Section.entries.forEachIndexed { index, section ->
                AppText(
                    section.title,
                    modifier = sectionAnchor(section),
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // "No avatar" belongs to the first section rather than floating above the grid.
                val cells = (if (index == 0 && onNone != null) listOf<String?>(null) else emptyList()) +
                    AssistantAvatars.packsIn(section).map { it.id }
                // Cells go in a vertical stack of rows 12.dp apart, and each section stays a
                // separate block under its header.
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Cells are split into rows of exactly columns items. For example, 7 cells
                    // with 4 columns give rows of 4 and 3, and the second row gets one trailing
                    // Spacer.
                    cells.chunked(columns).forEach { rowCells ->
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // A null id is the "no avatar" cell. A pack id is resolved through the
                            // catalogue, and an id that does not resolve renders no cell.
                            rowCells.forEach { id ->
                                val pack = id?.let { AssistantAvatars.pack(it) }
                                if (id == null) {
                                    // The "no avatar" cell counts as selected whenever nothing is
                                    // selected. A null tint makes AvatarCell draw the dashed
                                    // outline instead of a tinted fill.
                                    AvatarCell(
                                        title = "Без аватара",
                                        selected = selected == null,
                                        modifier = Modifier.weight(1f),
                                        tint = null,
                                        onClick = { onNone?.invoke() },
                                    ) {
                                        // The preview for "no avatar" is the assistant's own
                                        // initial in a muted colour, hinting at what the fallback
                                        // avatar will show.
                                        AppText(
                                            AssistantAvatars.initial(name),
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            fontSize = 26.sp,
                                            fontWeight = FontWeight.Bold,
                                        )
                                    }
                                } else pack?.let { p ->
                                    AvatarCell(
                                        title = p.title,
                                        selected = p.id == selected,
                                        modifier = Modifier.weight(1f),
                                        tint = Color(AssistantAvatars.color(p.title, p.id)),
                                        onClick = { onSelect(p.id) },
                                    ) {
                                        // The tile previews the pack using its title as the name.
                                        // If its image fails to load, the tile shows the title's
                                        // initial instead.
                                        AssistantAvatar(p.title, p.id, 58.dp)
                                    }
                                }
                            }
                            // Fill the empty last-row cells so column widths stay constant.
                            repeat(columns - rowCells.size) { Spacer(Modifier.weight(1f)) }
                        }
                    }
                }
            }
        }
    }
}

/** Square cell with a tinted avatar or a dashed "none" drop. */
@Composable
private fun AvatarCell(
    title: String,
    selected: Boolean,
    modifier: Modifier,
    tint: Color?,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Theme colours are read here in composition, because the drawBehind lambda further down is
    // not composable and cannot read MaterialTheme.
    val cardColor = cardColor()
    val outline = MaterialTheme.colorScheme.outline
    Column(
        modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The border is always 3.dp wide and only turns transparent when unselected, so selecting
        // a cell never shifts the layout.
        val border =
            if (selected) MaterialTheme.colorScheme.primary
            else Color.Transparent
        // Modifier order matters here. The outer clip bounds the border and the click ripple to
        // the cell shape; the 2.dp padding and second clip then keep the fill or dashed outline
        // inside the border.
        Box(
            Modifier
                .size(74.dp)
                .clip(CELL)
                .border(3.dp, border, CELL)
                .clickable(
                    onClickLabel = title,
                    role = Role.RadioButton,
                ) { onClick() }
                .semantics {
                    this.selected = selected
                    // Only the "no avatar" cell gets an explicit description, because pack cells
                    // already expose the title through the avatar inside them.
                    if (tint == null) contentDescription = title
                }
                .padding(2.dp)
                .clip(CELL)
                .then(
                    if (tint != null) {
                        // Tinted cells use the card colour moved 22% toward the pack colour, a
                        // soft wash rather than the full tint.
                        Modifier.background(lerp(cardColor, tint, 0.22f))
                    } else {
                        // The dashed outline is drawn rather than set as a border so it can use a
                        // dash pattern of 6.dp dashes and 4.dp gaps.
                        Modifier.drawBehind {
                            // The rectangle is inset by half the stroke so the whole stroke stays
                            // inside the clip. At density 3 the stroke is 6px, so it starts at
                            // (3,3) and is 6px smaller each way. The 22.dp corner matches the
                            // 24.dp cell shape minus the 2.dp padding.
                            val stroke = 2.dp.toPx()
                            drawRoundRect(
                                color = outline,
                                topLeft = Offset(stroke / 2, stroke / 2),
                                size = Size(size.width - stroke, size.height - stroke),
                                cornerRadius = CornerRadius(22.dp.toPx()),
                                style = Stroke(
                                    width = stroke,
                                    pathEffect = PathEffect.dashPathEffect(
                                        floatArrayOf(6.dp.toPx(), 4.dp.toPx()),
                                    ),
                                ),
                            )
                        }
                    },
                ),
            contentAlignment = Alignment.Center,
        ) { content() }
        // The selected cell's label uses a stronger colour and, below, a semibold weight.
        val nameColor =
            if (selected) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant
        // The minimum height keeps one-line and two-line labels taking similar space, so rows of
        // cells line up.
        Box(Modifier.padding(top = 5.dp).heightIn(min = 30.dp), contentAlignment = Alignment.TopCenter) {
            // A zero-width space after each hyphen gives the text layout a break point there, so
            // hyphenated titles wrap after the hyphen.
            WholeWordsText(
                title.replace("-", "-\u200b"),
                style = MaterialTheme.typography.labelSmall.copy(
                    fontSize = 11.5.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    lineHeight = 14.sp,
                ),
                color = nameColor,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Decoded avatar head cached per `(paths…, size)` — shared by every [FaceImage] of the same
 * avatar, so a composition that paints the face more than once decodes it once.
 * A failed load or decode yields null and the caller falls back to the initial.
 */
@Composable
fun rememberAvatarImage(paths: List<String>, side: Int): ImageBitmap? {
    // The asset loader is obtained in composition because the decode lambda below runs inside
    // remember and cannot call composables.
    val assets = rememberAvatarAssets()
    // Keyed on paths and side, so a change of pose, mood or size re-runs the lookup. Otherwise the
    // remembered bitmap is reused across recompositions.
    return remember(paths, side) {
        // AvatarCache is asked for the paths and size, and the lambda is what decodes a path on a
        // miss. Both a missing asset and a failed decode produce null.
        AvatarCache.get(paths, side) { p -> assets(p)?.let { decodePixels(it, side) } }
    }
}

/** Re-encodes [bytes] as a full-size PNG; null when they can't be decoded. */
fun avatarPng(bytes: ByteArray): ByteArray? = decodePixels(bytes, Int.MAX_VALUE)?.let(::encodePng)

/** Centered assistant header: avatar, name and subtitle. */
@Composable
fun AssistantIntro(name: String, pack: String?, modifier: Modifier = Modifier) {
    // Header layout: the avatar, then the name, then a fixed subtitle, all centred with extra
    // space above.
    Column(
        modifier.fillMaxWidth().padding(top = 24.dp, bottom = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        AssistantAvatar(name, pack, 112.dp)
        Spacer(Modifier.height(10.dp))
        AppText(name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        AppText(
            "ассистент · помнит ваши договорённости",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Distance (px) of [section] from the grid top; null while either isn't attached. */
private fun avatarSheetTop(
    rootCoords: LayoutCoordinates?,
    sectionCoords: Map<AssistantAvatars.Section, LayoutCoordinates>,
    section: AssistantAvatars.Section,
): Int? {
    // Detached coordinates cannot be compared, so either side being absent or detached yields null
    // rather than a stale position.
    val root = rootCoords?.takeIf { c -> c.isAttached } ?: return null
    val coords = sectionCoords[section]?.takeIf { c -> c.isAttached } ?: return null
    // The grid's coordinates come from a modifier placed after verticalScroll, so they belong to
    // the scrolled content. The section's offset therefore stays fixed while scrolling and can be
    // used directly as a scroll target.
    val y = root.localPositionOf(coords, Offset.Zero).y
    return y.roundToInt()
}

/** Big avatar preview → section tabs → picker grid → action bar. */
@Composable
fun AvatarSheet(
    name: String,
    current: String?,
    onDismiss: () -> Unit,
    busy: Boolean = false,
    error: String? = null,
    confirm: String = "Сохранить",
    onPick: (String?) -> Unit,
) {
    // The pending choice is seeded from current only on first composition. A later change to
    // current does not reset it while the sheet stays open.
    var selected by remember { mutableStateOf(current) }
    val scroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    // A tapped tab overrides the derived one until the user scrolls on their own.
    var manualTab by remember { mutableStateOf<AssistantAvatars.Section?>(null) }
    // Both holders are snapshot state, so every layout pass that records new coordinates makes
    // derivedTab re-evaluate.
    val gridCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val sectionCoords = remember { mutableStateMapOf<AssistantAvatars.Section, LayoutCoordinates>() }
    // Tab tracks the section being read: scan sections from the last and pick the first
    // whose top has scrolled to or past the current position.
    val derivedTab by remember {
        // This reads scroll.value and both coordinate holders, and notifies readers only when the
        // resulting section changes. Example: with section tops at 0, 400 and 900 and a scroll of
        // 395, the check 400 ≤ 403 picks the second section. The 8px slack also counts a jump that
        // lands just short of a section.
        derivedStateOf {
            AssistantAvatars.Section.entries.reversed()
                .firstOrNull { s ->
                    avatarSheetTop(gridCoords.value, sectionCoords, s)
                        ?.let { it <= scroll.value + 8 } ?: false
                }
                ?: AssistantAvatars.Section.entries.first()
        }
    }
    // True while a tab tap scrolls the grid; [landed] is where that scroll ended.
    var jumping by remember { mutableStateOf(false) }
    // -1 is never a scroll position, so no real position matches it before the first jump lands.
    var landed by remember { mutableStateOf(-1) }
    // Any scroll position reached outside a jump drops the tapped tab and returns to the derived
    // one. Comparing with landed stops the jump's own final position, if collected after jumping
    // is cleared, from counting as a user scroll.
    LaunchedEffect(scroll) {
        snapshotFlow { scroll.value }
            .collect { y ->
                if (!jumping && y != landed) manualTab = null
            }
    }
    val cardColor = cardColor()

    // All content sits in AdaptiveSheet, and dismissing it reports through onDismiss without
    // calling onPick.
    AdaptiveSheet(onDismiss) {
        // Centered header: preview, pack title and subtitle.
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // The preview's backdrop is tinted 12% for "no avatar" and 32% for a pack. The initial
            // fallback is drawn smaller, at 96.dp instead of 112.dp.
            Box(
                Modifier
                    .size(132.dp)
                    .clip(RoundedCornerShape(46.dp))
                    .background(
                        lerp(
                            cardColor,
                            Color(AssistantAvatars.color(name, selected)),
                            if (selected == null) 0.12f else 0.32f,
                        )
                    ),
                contentAlignment = Alignment.Center,
            ) {
                AssistantAvatar(name, selected, if (selected == null) 96.dp else 112.dp)
            }
            // An unknown or null selection shows the "no avatar" title.
            AppText(
                AssistantAvatars.pack(selected)?.title ?: "Без аватара",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 8.dp),
            )
            AppText(
                "Аватар · $name",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The tab row has its own scroll state, separate from the grid's.
        val tabsScroll = rememberScrollState()
        Row(
            Modifier
                .fillMaxWidth()
                .sideways(tabsScroll)
                .padding(horizontal = 20.dp).padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A tapped tab wins over the derived one until a user scroll clears manualTab.
            AssistantAvatars.Section.entries.forEach { section ->
                AppChip(
                    section == (manualTab ?: derivedTab),
                    {
                        // The target is computed at tap time. If the section has not been laid out
                        // yet, the tap changes nothing, not even the highlight.
                        val s = avatarSheetTop(gridCoords.value, sectionCoords, section)
                        if (s != null) {
                            manualTab = section
                            // Scroll the grid to the section's top.
                            scope.launch {
                                // The jumping flag covers the whole animation, and the finally
                                // block clears it even when the animation is cancelled by another
                                // tap or a drag. landed is only updated when the animation
                                // completes.
                                jumping = true
                                try {
                                    // The scroll state keeps its value within its range, so a
                                    // short last section may land above its top. landed records
                                    // the actual end value, and manualTab keeps the tapped tab
                                    // highlighted even though derivedTab may name another.
                                    scroll.animateScrollTo(s)
                                    landed = scroll.value
                                } finally {
                                    jumping = false
                                }
                            }
                        }
                    },
                ) { AppText(section.title) }
            }
        }
        // Weighting without fill lets the grid shrink to its content yet never push the action bar
        // off the sheet. The onGloballyPositioned position relative to verticalScroll is what
        // avatarSheetTop relies on.
        Column(
            Modifier
                .weight(1f, fill = false)
                .verticalScroll(scroll)
                .onGloballyPositioned { gridCoords.value = it }
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Picking in the grid only updates the local selection. Nothing is reported until the
            // confirm button is pressed.
            AvatarPicker(
                name = name,
                selected = selected,
                onSelect = { selected = it },
                sectionAnchor = { section ->
                    Modifier.onGloballyPositioned { sectionCoords[section] = it }
                },
                onNone = { selected = null },
            )
        }
        // The action bar sits below the grid so it stays visible while the grid scrolls.
        Column(
            Modifier.padding(horizontal = 16.dp).padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // An error given by the caller is shown above the buttons until the caller clears it.
            if (error != null) {
                AppText(
                    error,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Cancel is disabled while busy, so the sheet cannot be closed through it during a
                // save.
                PillButton(
                    "Отмена",
                    onDismiss,
                    Modifier.weight(1f),
                    kind = ButtonKind.Secondary,
                    size = ButtonSize.Large,
                    enabled = !busy,
                )
                // Confirm works only when the choice differs from current and no save is running.
                // Its label switches to a progress text while busy, and it is 1.4 times the width
                // of Cancel.
                PillButton(
                    if (busy) "Сохраняю…" else confirm,
                    { onPick(selected) },
                    Modifier.weight(1.4f),
                    size = ButtonSize.Large,
                    enabled = selected != current && !busy,
                )
            }
        }
    }
}

/** A tappable avatar row opening the shared [AvatarSheet]. */
@Composable
fun AvatarRow(name: String, pack: String?, onPick: (String?) -> Unit) {
    // The sheet is shown only while this flag is set. Dismissing or picking clears it.
    var show by remember { mutableStateOf(false) }
    // The label is null both for no pack and for an id the catalogue does not resolve, and both
    // show as not chosen.
    val label = AssistantAvatars.pack(pack)?.title
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClickLabel = "Выбрать аватар") { show = true }
            .semantics(mergeDescendants = true) { contentDescription = "Аватар: " + (label ?: "Не выбран") }
            .heightIn(min = 64.dp)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A blank name falls back to "?" for the initial here, while the sheet below falls back to
        // a generic assistant name.
        AssistantAvatar(name.ifBlank { "?" }, pack, 44.dp)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            AppText(
                "Аватар", style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            AppText(
                label ?: "Не выбран", style = MaterialTheme.typography.bodyLarge,
                color = if (label != null) MaterialTheme.colorScheme.onSurface
                else MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    // A pick is passed up first and then the sheet closes. Cancel closes it without calling
    // onPick.
    if (show) AvatarSheet(
        name = name.ifBlank { "Ассистент" }, current = pack,
        onDismiss = { show = false }, confirm = "Выбрать",
        onPick = { picked -> onPick(picked); show = false },
    )
}

/** [AvatarSheet] that saves the picked pack through [client]; without [key] it just closes. */
@Composable
fun AvatarSaveSheet(
    client: HappierClient,
    name: String,
    current: String?,
    key: String?,
    onDismiss: () -> Unit,
) {
    // Wraps the sheet with save state. saving drives the busy flag, and saveError is the message
    // shown above the buttons.
    val scope = rememberCoroutineScope()
    var saving by remember { mutableStateOf(false) }
    var saveError by remember { mutableStateOf<String?>(null) }
    // Dismissal is ignored while a save is in progress, so the sheet stays open until saveAvatar
    // reports back.
    AvatarSheet(
        name = name, current = current,
        onDismiss = { if (!saving) onDismiss() },
        busy = saving, error = saveError,
        onPick = { pick ->
            if (key == null) {
                // Without a key there is nowhere to save, so confirming just closes the sheet and
                // the pick is dropped.
                onDismiss()
            } else {
                // The busy state is set and any previous error cleared before the coroutine
                // starts, so the buttons are disabled from the moment of the tap.
                saving = true
                saveError = null
                scope.launch {
                    // saveAvatar receives setters for closing, the error text and the saving flag,
                    // and reports its outcome through them.
                    saveAvatar(client, key, pick, onClose = onDismiss, errorOut = { saveError = it }, savingOut = { saving = it })
                }
            }
        },
    )
}
