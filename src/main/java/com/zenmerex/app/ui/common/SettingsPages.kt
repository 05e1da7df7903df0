/*
 * Builds the settings screens in Compose: a section menu, its rows, a flat section list, a
 * width-capped scrolling page, a two-column layout, a sheet-or-inline container, and a search
 * field with its results. SettingsSectionMenu walks the groups, skips empty ones and draws each
 * section as a SettingsMenuRow; a click sends the section key back through onOpen. In card mode
 * each card gets its own RowLines and SideValues through composition locals, so rows in one card
 * never share them with another card. The search field and results keep no state: the caller holds
 * the query and passes the matching entries in.
 */
package com.zenmerex.app.ui.common

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.settings.SettingsIndex
import com.zenmerex.app.platform.VerticalScrollbarFor

val SettingsMenuWidth = 300.dp

/**
 * The settings menu: an optional title row, then one block of [SettingsMenuRow]s per
 * non-empty group. With [cards] each group sits on its own card and rows show their
 * value on the side.
 */
@Composable
fun SettingsSectionMenu(
    groups: List<SettingsSectionGroup>,
    selected: String?,
    onOpen: (String) -> Unit,
    modifier: Modifier = Modifier,
    title: String? = null,
    header: @Composable ColumnScope.() -> Unit = {},
    footer: @Composable ColumnScope.() -> Unit = {},
    titleAction: (@Composable () -> Unit)? = null,
    cards: Boolean = false,
) {
    // The whole menu scrolls as one column, and statusBarsPadding comes after verticalScroll. The
    // status-bar gap is therefore part of the scrolled content and scrolls away with it instead of
    // staying fixed.
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .statusBarsPadding().padding(bottom = 16.dp),
    ) {
        if (title != null) {
            Row(
                Modifier.padding(start = 20.dp, top = 12.dp, end = 12.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // In card mode the title takes largeTitleStyle and passes a null fontWeight, so
                // the style's own weight applies; otherwise it is a semi-bold headlineSmall.
                // weight(1f) pushes titleAction to the end of the row.
                AppText(
                    title, Modifier.weight(1f),
                    fontWeight = if (cards) null else FontWeight.SemiBold,
                    style = if (cards) largeTitleStyle() else MaterialTheme.typography.headlineSmall,
                )
                titleAction?.invoke()
            }
        }
        header()
        for (group in groups) {
            // A group with no sections draws nothing at all, neither its title nor the spacer.
            if (group.sections.isEmpty()) continue
            if (group.title != null) {
                AppText(
                    group.title,
                    Modifier.padding(start = 20.dp, top = 14.dp, end = 12.dp, bottom = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                )
            } else {
                // An untitled group gets a gap of at least 10dp in place of the label, which keeps
                // consecutive groups apart.
                Spacer(Modifier.heightIn(min = 10.dp))
            }
            // The rows are wrapped in a lambda so the same row list can go either into a card or
            // straight into the column.
            val rows: @Composable () -> Unit = {
                for (section in group.sections) {
                    // A row is marked on only when its key equals selected, so a null selected
                    // highlights no row. busyText always gets section.value, even when the side
                    // value is hidden.
                    SettingsMenuRow(
                        title = section.title,
                        icon = section.icon,
                        on = section.key == selected,
                        busy = section.busy,
                        busyText = section.value,
                        count = section.count,
                        hue = section.hue,
                        // the side value is shown only on cards, and not while busy
                        value = if (cards && !section.busy) section.value else null,
                        onClick = { onOpen(section.key) },
                    )
                }
            }
            if (cards) {
                CardSurface(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
                    // Both holders are remembered inside this card's composition, so each card
                    // gets fresh instances that last across recompositions.
                    val lines = remember { RowLines() }
                    CompositionLocalProvider(
                        LocalRowLines provides lines,
                        LocalSideValues provides remember { SideValues() },
                    ) {
                        // rowLines wraps the whole card column, and padding comes after it, so the
                        // 6dp vertical inset sits inside the area that modifier covers.
                        Column(Modifier.rowLines(lines, rowLineColor()).padding(vertical = 6.dp)) {
                            rows()
                        }
                    }
                }
            } else {
                rows()
            }
        }
        footer()
    }
}

/**
 * One menu row: a leading [IconTile] (or [leading]), the title, an optional side
 * [value], [trailing], a busy dot and a count badge.
 */
@Composable
fun SettingsMenuRow(
    title: String,
    icon: ImageVector,
    on: Boolean = false,
    busy: Boolean = false,
    busyText: String? = null,
    count: Int = 0,
    hue: Hue? = Hue.Accent,
    value: String? = null,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    fresh: Boolean = false,
    onClick: () -> Unit,
) {
    // line may be null; its outer and words modifiers then fall back to a plain Modifier, and the
    // row draws without them.
    val line = rememberRowLine(on)
    val titleColor = if (on) MaterialTheme.colorScheme.onSecondaryContainer
        else MaterialTheme.colorScheme.onSurface
    val subColor = if (on) MaterialTheme.colorScheme.onSecondaryContainer
        else MaterialTheme.colorScheme.onSurfaceVariant
    // clickable comes before the final padding and after heightIn, so the touch area covers the
    // padding and the full 44dp minimum height. Role.Tab together with selected semantics lets
    // accessibility services announce the row as a selected or unselected tab.
    Row(
        Modifier.then(line?.outer ?: Modifier).fillMaxWidth()
            .sidePlaque(on)
            .heightIn(min = 44.dp)
            .clickable(role = Role.Tab, onClick = onClick)
            .semantics { selected = on }
            .padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null hue falls back to Accent, so passing null looks the same as the default; a given
        // leading composable replaces the tile entirely.
        if (leading != null) leading() else IconTile(icon, hue ?: Hue.Accent, size = 32.dp)
        Spacer(Modifier.width(12.dp))
        val style = MaterialTheme.typography.bodyLarge.copy(
            fontWeight = if (on) FontWeight.Medium else FontWeight.Normal,
        )
        val titleRow: @Composable () -> Unit = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f, fill = false) lets the title shrink to leave room for FreshDot
                // without stretching to fill the row. A long title wraps to two lines, then ends
                // in an ellipsis.
                AppText(
                    title, Modifier.weight(1f, fill = false),
                    color = titleColor, overflow = TextOverflow.Ellipsis, maxLines = 2, style = style,
                )
                if (fresh) FreshDot(Modifier.padding(start = 6.dp))
            }
        }
        Box(Modifier.weight(1f).then(line?.words ?: Modifier)) {
            if (value == null) {
                titleRow()
            } else {
                SideValue(title, style, titleRow) {
                    AppText(
                        value, color = subColor, overflow = TextOverflow.Ellipsis, maxLines = 1,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
        if (trailing != null) {
            Spacer(Modifier.width(8.dp))
            trailing()
        }
        if (busy) {
            // a small dot marks a section with work in progress
            Box(
                Modifier.padding(start = 8.dp).size(8.dp).clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary)
                    .semantics { contentDescription = busyText ?: "" },
            )
        }
        // Zero or negative counts show no badge. Above 99 the badge is capped, so 150 shows as
        // "99+", while the content description still says "Title: 150".
        if (count > 0) {
            AppText(
                if (count > 99) "99+" else count.toString(),
                Modifier.padding(start = 8.dp).semantics { contentDescription = "$title: $count" },
                color = subColor,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/**
 * A flat form of the section list with no selection state: each non-empty group goes in a titled
 * Group, and each section becomes a NavRow with subtitle and value that calls onOpen with its key.
 */
@Composable
fun SettingsSectionList(
    groups: List<SettingsSectionGroup>,
    onOpen: (String) -> Unit,
) {
    for (group in groups) {
        if (group.sections.isEmpty()) continue
        Group(group.title) {
            // The divider goes only between rows, since i > 0 skips the first row, so a group of n
            // sections gets n − 1 dividers.
            group.sections.forEachIndexed { i, section ->
                if (i > 0) RowDivider(true)
                NavRow(
                    section.title, section.subtitle, section.icon, section.value, section.hue,
                    onClick = { onOpen(section.key) },
                )
            }
        }
    }
}

/**
 * A scrolling settings page: content centred in a column at most [maxWidth] wide,
 * padded clear of the bars, with a scrollbar at the end edge.
 */
@Composable
fun SettingsPageColumn(
    modifier: Modifier = Modifier,
    scroll: ScrollState = rememberScrollState(),
    maxWidth: Dp = 760.dp,
    margin: Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The bar insets pad both the content and the scrollbar, so neither runs under the top or
    // bottom bars; the content also gets an extra 24dp at the bottom.
    val insets = LocalBarInsets.current
    Box(modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().verticalScroll(scroll)) {
            // widthIn(max) before fillMaxWidth makes the column the smaller of the available width
            // and maxWidth, and the margin then insets the content. At 1000dp the column is 760dp
            // with 728dp of content; at 400dp it is 400dp with 368dp of content.
            Column(
                Modifier.align(Alignment.CenterHorizontally)
                    .widthIn(max = maxWidth)
                    .fillMaxWidth()
                    .padding(horizontal = margin)
                    .padding(top = insets.top, bottom = 24.dp + insets.bottom),
                content = content,
            )
        }
        // The scrollbar sits in the outer Box, outside the scrolling column, so it stays in place
        // while following the same ScrollState.
        VerticalScrollbarFor(
            scroll,
            Modifier.align(Alignment.CenterEnd).fillMaxHeight()
                .padding(top = insets.top, bottom = insets.bottom),
        )
    }
}

val SettingsWideWidth = 1240.dp

/** Two side-by-side columns when the width allows, otherwise [start] above [end]. */
@Composable
fun SettingsColumns(
    start: @Composable ColumnScope.() -> Unit,
    end: @Composable ColumnScope.() -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // With two columns, the 20dp gap is taken first and the rest is split equally. At a
        // maxWidth of 1000dp each column is 490dp wide. Otherwise start's content comes fully
        // before end's in one column.
        if (twoColumns(maxWidth)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                Column(Modifier.weight(1f), content = start)
                Column(Modifier.weight(1f), content = end)
            }
        } else {
            Column(Modifier.fillMaxWidth()) {
                start()
                end()
            }
        }
    }
}

/** Shows [content] in place when [inline], otherwise in an [AdaptiveSheet] under [header]. */
@Composable
fun SheetOrPage(
    inline: Boolean,
    onDismiss: () -> Unit,
    header: @Composable () -> Unit,
    guarded: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Inline mode shows no header and does not scroll on its own, so it relies on the caller's
    // scrolling; its spacing is 6dp rather than the sheet's 14dp.
    if (inline) {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            content = content,
        )
    } else {
        AdaptiveSheet(onDismiss, guarded) {
            // weight(1f, fill = false) lets the column be only as tall as its content but no
            // taller than the sheet allows. When content runs longer, verticalScroll takes over.
            Column(
                Modifier.weight(1f, fill = false)
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 20.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                header()
                content()
            }
        }
    }
}

@Composable
fun SettingsSearchField(
    query: String,
    onQuery: (String) -> Unit,
    modifier: Modifier = Modifier,
    autoFocus: Boolean = false,
    onClose: (() -> Unit)? = null,
) {
    // The FocusRequester is remembered so the same instance stays attached to the field across
    // recompositions and the effect below can use it.
    val focus = remember { FocusRequester() }
    AppTextField(
        query, onQuery, modifier.fillMaxWidth().focusRequester(focus),
        placeholder = { AppText("Поиск") },
        leadingIcon = { Icon(Icons.Outlined.Search, null) },
        // the button clears a typed query, or closes the search when it is empty
        trailingIcon = if (query.isEmpty() && onClose == null) null else ({
            // The icon exists only when there is text or an onClose. Its label follows the same
            // empty-query test as the action, so screen readers hear "close" on an empty field and
            // "clear" otherwise.
            IconButton(onClick = { if (query.isEmpty()) onClose?.invoke() else onQuery("") }) {
                Icon(
                    Icons.Outlined.Close,
                    if (query.isEmpty()) "Закрыть поиск" else "Очистить поиск",
                )
            }
        }),
        singleLine = true,
    )
    if (autoFocus) {
        // The Unit key runs the request once each time the effect enters composition with
        // autoFocus true. runCatching drops any exception from requestFocus, so the field is
        // simply left unfocused.
        LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    }
}

@Composable
fun SettingsSearchResults(
    results: List<SettingsIndex.Entry>,
    onOpen: (SettingsIndex.Entry) -> Unit,
) {
    // An empty result list shows a hint with sample words and returns early, so no empty Group is
    // drawn.
    if (results.isEmpty()) {
        Hint(
            "Ничего не нашлось. Попробуйте другое слово: «звук», «тема», «лимит», «голос».",
            Modifier.padding(top = 8.dp),
        )
        return
    }
    // Each entry shows its title and where as a NavRow, with dividers only between rows; a tap
    // passes the whole entry to onOpen, not just a key.
    Group {
        results.forEachIndexed { i, entry ->
            if (i > 0) RowDivider()
            NavRow(entry.title, entry.where, onClick = { onOpen(entry) })
        }
    }
}
