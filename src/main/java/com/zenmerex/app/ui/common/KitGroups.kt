package com.zenmerex.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.layout.Measured
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.HorizontalAlignmentLine
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.theme.LocalAppTokens
import com.zenmerex.app.ui.theme.groupCard
import kotlinx.coroutines.delay

/** The shape of cards and groups. */
val CardShape: Shape = RoundedCornerShape(18.dp)

/** The shape of input fields. */
val fieldShape: Shape = RoundedCornerShape(14.dp)

/** The fill of a grouped-list card. */
@Composable
fun cardColor(): Color = LocalAppTokens.current?.groupCard ?: MaterialTheme.colorScheme.surfaceContainerLow

/** The fill of an input field. */
@Composable
fun fieldColor(): Color = LocalAppTokens.current?.field ?: MaterialTheme.colorScheme.surfaceContainerHighest

/** The side margin of the list being composed. */
val LocalListMargin = staticCompositionLocalOf { pageMargin }

/** The side margin of a page's content. */
val pageMargin = 16.dp

/** A row's scope for tiles stacked in a column: weights fill the width instead. */
object StackedTiles : RowScope {
    override fun Modifier.weight(weight: Float, fill: Boolean): Modifier = fillMaxWidth()
    override fun Modifier.align(alignment: Alignment.Vertical): Modifier = this
    override fun Modifier.alignBy(alignmentLine: HorizontalAlignmentLine): Modifier = this
    override fun Modifier.alignByBaseline(): Modifier = this
    override fun Modifier.alignBy(alignmentLineBlock: (Measured) -> Int): Modifier = this
}

/**
 * A card of rows with a heading above and a footnote below. Twins: [header] of [title];
 * [description] of [subtitle]; [footnote]/[note]/[caption]/[hint]/[body] of [footer]; an
 * [action] link with [onAction] sits beside the heading.
 */
@Composable
fun Group(
    title: String? = null,
    footer: String? = null,
    modifier: Modifier = Modifier,
    header: String? = title,
    subtitle: String? = null,
    description: String? = subtitle,
    footnote: String? = footer,
    note: String? = footnote,
    caption: String? = note,
    hint: String? = caption,
    body: String? = hint,
    action: String? = null,
    onAction: () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        if (header != null) GroupHeading(header, action = action, onAction = onAction)
        if (description != null) Hint(description, Modifier.padding(start = 16.dp, end = 16.dp, bottom = 6.dp))
        CardSurface(Modifier.fillMaxWidth()) { Column(content = content) }
        if (body != null) Hint(body, Modifier.padding(start = 16.dp, end = 16.dp, top = 6.dp))
    }
}

/** A group's heading, with an [action] link (twin [actionLabel]) and a [count] or [hint] beside it. */
@Composable
fun GroupHeading(
    text: String,
    modifier: Modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 6.dp),
    action: String? = null,
    actionLabel: String? = action,
    count: String? = null,
    hint: String? = count,
    onAction: () -> Unit = {},
) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        AppText(text, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (hint != null) AppText(hint, style = quietStyle())
        if (actionLabel != null) TextButton(onAction) { AppText(actionLabel) }
    }
}

/** A bigger section title, with a [count] beside it. */
@Composable
fun GroupTitle(title: String, count: Int? = null, modifier: Modifier = Modifier) {
    Row(modifier.padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.Bottom) {
        AppText(title, style = MaterialTheme.typography.titleLarge)
        if (count != null) AppText(" $count", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * One row of a group laid out in a lazy list: the card's corners round at the first and last
 * rows, a divider runs between rows. [count] and [size] are twins of [total].
 */
@Composable
fun GroupRow(
    index: Int,
    total: Int = 0,
    modifier: Modifier = Modifier,
    inset: Dp = 0.dp,
    count: Int = total,
    size: Int = count,
    content: @Composable () -> Unit,
) {
    val r = 18.dp
    val shape = RoundedCornerShape(
        topStart = if (index == 0) r else 0.dp, topEnd = if (index == 0) r else 0.dp,
        bottomStart = if (index == size - 1) r else 0.dp, bottomEnd = if (index == size - 1) r else 0.dp,
    )
    Column(modifier.fillMaxWidth().padding(horizontal = inset).clip(shape).background(cardColor())) {
        if (index > 0) RowDivider(inset = true)
        content()
    }
}

/** A hairline between rows; [inset] (twin [startIndent]) starts it after the icon column. */
@Composable
fun RowDivider(inset: Boolean = false, startIndent: Boolean = inset, horizontal: Boolean = false) {
    HorizontalDivider(
        Modifier.padding(start = if (startIndent) 60.dp else if (horizontal) 16.dp else 0.dp, end = if (horizontal) 16.dp else 0.dp),
        thickness = 0.5.dp,
        color = MaterialTheme.colorScheme.outlineVariant,
    )
}

/**
 * A notice card: a message in a [tone] with an icon, an optional title, an action button and a
 * second one. Twins: [message]/[body] of [text]; [isError]/[danger]/[destructive]/[risk]/[warn]/
 * [warning]/[err] of [error] (all as Danger, [warn]/[warning] as Warning); [actionLabel]/[button]/
 * [actionTitle]/[label] of [action]; [onRetry]/[onNote]/[onClick] of [onAction]; [symbol] of
 * [icon]; [secondary] with [onActionSecondary]; [progressBar] under the text; [onDismiss] adds a
 * close button.
 */
@Composable
fun Notice(
    text: String? = null,
    error: Boolean = false,
    action: String? = null,
    modifier: Modifier = Modifier,
    tone: NoticeTone? = null,
    title: String? = null,
    icon: ImageVector? = null,
    symbol: ImageVector? = icon,
    message: String? = text,
    body: String? = message,
    isError: Boolean = error,
    danger: Boolean = isError,
    destructive: Boolean = danger,
    risk: Boolean = destructive,
    err: Boolean = risk,
    warn: Boolean = false,
    warning: Boolean = warn,
    hasUnsaved: Boolean = false,
    actionLabel: String? = action,
    button: String? = actionLabel,
    actionTitle: String? = button,
    label: String? = actionTitle,
    secondary: String? = null,
    onActionSecondary: () -> Unit = {},
    progressBar: (@Composable () -> Unit)? = null,
    onDismiss: (() -> Unit)? = null,
    onRetry: () -> Unit = {},
    onNote: () -> Unit = onRetry,
    onClick: () -> Unit = onNote,
    content: (@Composable () -> Unit)? = null,
    onAction: () -> Unit = onClick,
) {
    val mood = tone ?: when {
        err -> NoticeTone.Danger
        warning || hasUnsaved -> NoticeTone.Warning
        else -> NoticeTone.Accent
    }
    val scheme = MaterialTheme.colorScheme
    val ink = when (mood) {
        NoticeTone.Danger -> scheme.error
        NoticeTone.Warning -> LocalAppTokens.current?.warning ?: Color(0xFF9A6700)
        NoticeTone.Accent -> scheme.primary
    }
    val glyph = symbol ?: when (mood) {
        NoticeTone.Danger -> Icons.Outlined.ErrorOutline
        NoticeTone.Warning -> Icons.Outlined.WarningAmber
        NoticeTone.Accent -> Icons.Outlined.Info
    }
    Surface(modifier.fillMaxWidth(), shape = CardShape, color = ink.copy(alpha = 0.12f)) {
        Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Icon(glyph, null, tint = ink)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (title != null) AppText(title, fontWeight = FontWeight.SemiBold)
                if (body != null) AppText(body, style = MaterialTheme.typography.bodyMedium)
                progressBar?.invoke()
                content?.invoke()
                if (label != null || secondary != null) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (label != null) PillButton(label, onAction, kind = if (mood == NoticeTone.Danger) ButtonKind.Danger else ButtonKind.Secondary, size = ButtonSize.Small)
                    if (secondary != null) PillButton(secondary, onActionSecondary, kind = ButtonKind.Quiet, size = ButtonSize.Small)
                }
            }
            if (onDismiss != null) IconButton(onDismiss, Modifier.size(24.dp)) { Icon(Icons.Outlined.Close, "Закрыть") }
        }
    }
}

/** Values a [Notice] call may read. */
object Notice {
    /** The padding around a notice placed in a list. */
    val ListPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)
}

/**
 * A page's empty state: an icon, a title, a text and up to two buttons. Twins: [subtitle]/
 * [message]/[body] of [text]; [action]/[actionLabel]/[primaryLabel]/[primaryAction] and
 * [onPrimary] of the first button and its [onAction]; [secondaryLabel] with [onSecondary].
 */
@Composable
fun EmptyState(
    icon: ImageVector? = null,
    title: String = "",
    text: String? = null,
    modifier: Modifier = Modifier,
    subtitle: String? = text,
    message: String? = subtitle,
    body: String? = message,
    action: String? = null,
    actionLabel: String? = action,
    primaryLabel: String? = actionLabel,
    primaryAction: String? = primaryLabel,
    primaryIcon: ImageVector? = null,
    secondaryLabel: String? = null,
    secondaryIcon: ImageVector? = null,
    onSecondary: () -> Unit = {},
    onPrimary: () -> Unit = {},
    onAction: () -> Unit = onPrimary,
) {
    Column(
        modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (icon != null) IconTile(icon, Hue.Grey, size = 56.dp)
        AppText(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        if (body != null) AppText(body, style = quietStyle(), textAlign = TextAlign.Center)
        if (primaryAction != null) PillButton(primaryAction, onAction, icon = primaryIcon)
        if (secondaryLabel != null) PillButton(secondaryLabel, onSecondary, kind = ButtonKind.Secondary, icon = secondaryIcon)
    }
}

/**
 * A page's top bar: a back (or [close]) button, the title and [actions] (twin [trailing]).
 * [centered] centres the title, [compact] makes it small, [divided] draws a line under it,
 * [stat] shows a line under the title; [onClose] is a twin of [onBack].
 */
@Composable
fun PageBar(
    title: String?,
    onBack: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    actions: @Composable RowScope.() -> Unit = {},
    centered: Boolean = false,
    close: Boolean = false,
    divided: Boolean = false,
    editable: Boolean = false,
    glass: Boolean = false,
    modal: Boolean = close,
    onClose: (() -> Unit)? = onBack,
    stat: (@Composable () -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = actions,
) {
    Column(modifier.fillMaxWidth()) {
        Box(Modifier.fillMaxWidth().height(if (compact) 52.dp else 60.dp).padding(horizontal = 8.dp)) {
            if (onClose != null) Box(Modifier.align(Alignment.CenterStart)) {
                CircleButton(if (modal) Icons.Outlined.Close else Icons.AutoMirrored.Outlined.ArrowBack, if (modal) "Закрыть" else "Назад", onClose, subtle = true)
            }
            if (title != null) Column(
                Modifier.align(if (centered) Alignment.Center else Alignment.CenterStart)
                    .padding(start = if (centered || onClose == null) 8.dp else 52.dp, end = 8.dp),
                horizontalAlignment = if (centered) Alignment.CenterHorizontally else Alignment.Start,
            ) {
                AppText(
                    title, style = if (compact) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold, maxLines = if (LocalKitLook.current.titlesWrap) 3 else 1, overflow = TextOverflow.Ellipsis,
                )
                stat?.invoke()
            }
            Row(Modifier.align(Alignment.CenterEnd), verticalAlignment = Alignment.CenterVertically, content = trailing)
        }
        if (divided) RowDivider()
    }
}

/** A block holding fields under a [label]. */
@Composable
fun FieldBlock(label: String?, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (label != null) AppText(label, Modifier.padding(horizontal = 4.dp), style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
        content()
    }
}

/** A row of pills that scrolls sideways when it does not fit. */
@Composable
fun PillRow(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    Row(
        modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** Grey bars in place of text still loading, spoken as [contentDescription]. */
@Composable
fun TextSkeleton(contentDescription: String, modifier: Modifier = Modifier) {
    val fill = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)
    Column(modifier.fillMaxWidth().semantics { this.contentDescription = contentDescription }, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf(1f, 0.92f, 0.6f).forEach { Spacer(Modifier.fillMaxWidth(it).height(12.dp).clip(RoundedCornerShape(6.dp)).background(fill)) }
    }
}

/** A progress bar that shows only when the wait lasts (after half a second). */
@Composable
fun LateProgress(modifier: Modifier = Modifier) {
    var shown by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { delay(500); shown = true }
    if (shown) LinearProgressIndicator(modifier)
}
