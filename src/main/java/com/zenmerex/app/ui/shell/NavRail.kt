package com.zenmerex.app.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenmerex.app.core.update.PackageActivity
import com.zenmerex.app.platform.Tooltip
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.LocalOnGlassPanel
import com.zenmerex.app.ui.common.panelPart
import com.zenmerex.app.ui.common.withTick
import com.zenmerex.app.ui.theme.LocalAppTokens
import com.zenmerex.app.ui.theme.countInk

// The navigation rail: an 84 dp bar at the window's leading edge for its whole
// height. Every tab label is fit to the tab width, and ONE shell-wide size is
// taken as the MINIMUM across all tabs.

// Rail label size: the ceiling for the fitted tab labels.
private const val RAIL_LABEL_SP = 10.5f
private val RAIL_WIDTH = 84.dp
/**
 * The 8 dp difference leaves 4 dp on each side of a tab inside the rail.
 */
private val RAIL_TAB = RAIL_WIDTH - 8.dp

@Composable
fun NavRail(
    selected: RailItem?,
    attention: Int,
    unread: Boolean,
    onSelect: (RailItem) -> Unit,
    modifier: Modifier = Modifier,
    space: Space? = null,
    onSpace: ((Space) -> Unit)? = null,
    /** Per-space attention, for the tab badges. */
    marks: Map<Space, SpaceMark> = emptyMap(),
    /** Window insets this bar pads beneath its tabs, so they clear the system
     *  bars while the bar's tone still runs edge to edge. */
    contentInsets: WindowInsets = WindowInsets(0, 0, 0, 0),
) {
    // On a glass panel the bar runs full bleed; otherwise its trailing corners
    // are rounded.
    val onGlassPanel = LocalOnGlassPanel.current
    // Clip comes before background so the rounded corners shape the tone. The insets padding comes
    // after background, so the tone still fills the area beneath the system bars.
    Column(
        modifier.width(RAIL_WIDTH).fillMaxHeight()
            .then(
                if (onGlassPanel) Modifier
                else Modifier.clip(RoundedCornerShape(topEnd = 20.dp, bottomEnd = 20.dp))
            )
            // A panel part, so the tone reads on the live-blur panel.
            .background(panelPart(railColor()))
            // Outside the panel fill — only the interactive stack sinks below
            // the system bars, so the tone still paints edge to edge.
            .windowInsetsPadding(contentInsets)
            .padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // One size for the whole shell, measured against every tab; the
        // smallest fit wins.
        val measurer = rememberTextMeasurer()
        // Fitted in SemiBold, the heavier of the two weights a label is drawn with, so a size that
        // fits the selected face also fits the Medium one.
        val base = railLabelStyle().copy(fontWeight = FontWeight.SemiBold)
        val density = LocalDensity.current
        // Keyed only on style and density, so the size is not recomputed while the rail
        // recomposes. minOf never sees an empty list, because RailItem.entries includes at least
        // Chats, Inbox and Settings.
        val labelSize = remember(base, density) {
            // Width the labels are fitted to: 84 dp rail minus 8 gives a 76 dp tab, minus 6 for
            // the label's 3 dp start and end padding, so 70 dp, the label's real box.
            val tab = with(density) { (RAIL_TAB - 6.dp).toPx() }
            // All labels, not just the space bar; the 7 sp floor stops the
            // size from shrinking without bound.
            (Space.bar.map { it.label } + RailItem.entries.map { it.label })
                .minOf { fitLabel(measurer, it, base, tab, RAIL_LABEL_SP, 7.0f).value }.sp
        }
        if (onSpace != null) {
            // The space bar, top to bottom. Work selects Chats and stays lit
            // while Chats is open in that space; the other spaces go through
            // onSpace.
            Space.bar.forEach { s ->
                val mark = marks[s] ?: SpaceMark.None
                // Attention is a count; zero is simply absent.
                val badge = mark.count.takeIf { it > 0 }
                if (s == Space.Work) {
                    // With no space chosen, Work stays unlit even while Chats is open.
                    RailTab(s.label, s.icon, s.filledIcon, space == s && selected == RailItem.Chats,
                        { onSelect(RailItem.Chats) }, labelSize, badge, mark.dot)
                } else {
                    // A null space lights none of these tabs. A tab is lit when the current
                    // space's tab is this entry.
                    RailTab(s.label, s.icon, s.filledIcon, space?.tab == s,
                        { onSpace(s) }, labelSize, badge, mark.dot)
                }
            }
        } else {
            // Without a space bar, Home stands for Chats.
            RailTab(RailItem.Chats.label, RailItem.Chats.icon, Icons.Filled.Home,
                selected == RailItem.Chats, { onSelect(RailItem.Chats) }, labelSize)
        }
        // Takes all leftover height, which pushes Inbox and Settings to the foot; fillMaxHeight
        // gives it the bound it needs. Inbox shows its count when attention is above zero. The
        // unread dot only shows when attention is exactly zero.
        Spacer(Modifier.weight(1f))
        // Inbox and Settings stay at the foot of the bar.
        RailTab(RailItem.Inbox.label, RailItem.Inbox.icon, Icons.Filled.Notifications,
            selected == RailItem.Inbox, { onSelect(RailItem.Inbox) }, labelSize,
            attention.takeIf { it > 0 }, dot = attention == 0 && unread)
        // A running package task keeps a dot on Settings, even with Settings
        // closed. One level is enough: that something moves.
        val busy by PackageActivity.busy.collectAsState()
        // Only whether busy is above zero matters here. The count itself is never shown.
        RailTab(RailItem.Settings.label, RailItem.Settings.icon, Icons.Filled.Settings,
            selected == RailItem.Settings, { onSelect(RailItem.Settings) }, labelSize,
            dot = busy > 0)
    }
}

/** The whole rail's one label treatment — every tab carries the same face. */
@Composable
private fun railLabelStyle(): TextStyle =
    MaterialTheme.typography.labelSmall.copy(fontSize = RAIL_LABEL_SP.sp, lineHeight = 13.sp)

@Composable
private fun RailTab(
    label: String,
    icon: ImageVector,
    filledIcon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit,
    labelSize: TextUnit,
    badge: Int? = null,
    dot: Boolean = false,
) {
    Tooltip(label) {
        // Clip comes before background and clickable, so the selection fill and the ripple are
        // rounded. Padding comes after clickable, so the whole tab, at least 54 dp tall, takes the
        // tap.
        Column(
            Modifier.width(RAIL_TAB).heightIn(min = 54.dp).clip(RoundedCornerShape(16.dp))
                .background(if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.20f) else Color.Transparent)
                .clickable(onClick = withTick(onClick))
                // One node, one announcement: the tab carries its label (and the
                // badge WITH the label) as the accessible name and reads back as
                // a selectable choice.
                .semantics {
                    // The spoken count is the exact badge value, so 150 reads as "150" even though
                    // the glyph shows "99+".
                    contentDescription = if (badge != null) "$label: $badge" else label
                    this.selected = selected
                }
                .padding(vertical = 6.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(Modifier.size(24.dp)) {
                // No description here, because the tab node already carries the name.
                Icon(if (selected) filledIcon else icon, null, Modifier.size(24.dp),
                    tint = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
                // A badge wins over the dot, so a space with a count and a dot shows only the
                // count. The unbounded wrap lets a wide count run past the 24 dp glyph box instead
                // of being clipped.
                if (badge != null) {
                    // Notification-cluster pattern: anchored at the glyph's top-START,
                    // growing HORIZONTALLY with "99+".
                    Box(
                        Modifier.align(Alignment.TopStart).offset(x = 14.dp, y = (-6).dp)
                            .wrapContentSize(Alignment.TopStart, unbounded = true)
                            .clip(CircleShape).background(MaterialTheme.colorScheme.primary)
                            .defaultMinSize(minWidth = 16.dp, minHeight = 16.dp)
                            .padding(horizontal = 4.dp)
                            .clearAndSetSemantics { },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The cap keeps the pill short: 99 shows as "99", while 100 and above show
                        // as "99+".
                        AppText(
                            if (badge > 99) "99+" else badge.toString(),
                            color = countInk(), fontSize = 10.sp, fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelSmall, softWrap = false, maxLines = 1,
                        )
                    }
                } else if (dot) {
                    Box(
                        Modifier.align(Alignment.TopEnd).offset(x = 3.dp, y = (-1).dp)
                            .size(8.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary),
                    )
                }
            }
            // Short on purpose: the bar must stand without the tooltip, so the
            // spoken name goes on the node, not only on the tooltip.
            // Bolder and shifted off the icon so the word never reads as its
            // caption; unselected still softens toward onSurfaceVariant.
            val style = railLabelStyle().copy(fontSize = labelSize)
            // If even the 7 sp floor does not fit, the ellipsis takes over. The label's own
            // semantics are cleared so the tab's name is not read twice.
            AppText(
                label,
                // Tight frame (3 dp inset): the label centres under its glyph.
                Modifier.padding(start = 3.dp, end = 3.dp, top = 3.dp)
                    .clearAndSetSemantics { },
                color = if (selected) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
                style = style,
            )
        }
    }
}

// Icon button for a single rail section.
@Composable
fun SectionButton(item: RailItem, selected: Boolean, onSelect: (RailItem) -> Unit, badge: Int? = null, dot: Boolean = false) {
    RailIcon(item.label, item.icon, selected, { onSelect(item) }, badge, dot)
}

@Composable
private fun RailIcon(label: String, icon: ImageVector, selected: Boolean, onClick: () -> Unit, badge: Int? = null, dot: Boolean = false) {
    Tooltip(label) {
        Box {
            // Square 44 dp target, with the badge and dot drawn over its top-right corner by the
            // outer Box.
            Box(
                Modifier.size(44.dp).clip(RoundedCornerShape(14.dp))
                    .background(if (selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)
                    .clickable(onClick = onClick)
                    .semantics { contentDescription = if (badge != null) "$label: $badge" else label },
                contentAlignment = Alignment.Center,
            ) {
                Icon(icon, null, Modifier.size(22.dp),
                    tint = if (selected) MaterialTheme.colorScheme.onSecondaryContainer
                           else MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The notification cluster — grows horizontally, caps at "99+".
            if (badge != null) {
                Box(
                    Modifier.align(Alignment.TopEnd).offset(x = (-2).dp, y = 4.dp)
                        .clip(CircleShape).background(MaterialTheme.colorScheme.primary)
                        .padding(horizontal = 4.dp).clearAndSetSemantics { },
                    contentAlignment = Alignment.Center,
                ) {
                    // Same "99+" cap as the rail tab. The spoken name on the button keeps the
                    // exact count.
                    AppText(
                        if (badge > 99) "99+" else badge.toString(),
                        color = countInk(), fontSize = 10.sp,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            } else if (dot) {
                // Offset inward, so the dot sits on the rounded button rather than outside it.
                Box(
                    Modifier.align(Alignment.TopEnd).offset(x = (-8).dp, y = 9.dp)
                        .size(8.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary),
                )
            }
        }
    }
}

/** The rail's tone: the theme token, falling back to the highest surface
 *  container when no tokens are provided. */
@Composable
private fun railColor(): Color =
    LocalAppTokens.current?.rail ?: MaterialTheme.colorScheme.surfaceContainerHighest
