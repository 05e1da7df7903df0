package com.zenmerex.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonColors
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The fully rounded shape of pills and chips. */
val pillShape: Shape = RoundedCornerShape(50)

/** Buttons inside are drawn flat, without glass (menus, sheets). */
val LocalPlainButtons = staticCompositionLocalOf { false }

/** The size kit buttons take when the call names none. */
val LocalButtonSize = staticCompositionLocalOf { ButtonSize.Regular }

/** Kit buttons in [content] are drawn flat, without glass. */
@Composable
fun PlainButtons(content: @Composable () -> Unit) =
    CompositionLocalProvider(LocalPlainButtons provides true, content = content)

/** Kit buttons in [content] sit in a bar: small unless a call names a size. */
@Composable
fun BarButtons(content: @Composable () -> Unit) =
    CompositionLocalProvider(LocalButtonSize provides ButtonSize.Small, content = content)

/**
 * The kit's pill button: a [kind] of colouring and a [size]; [label] and [title] are twins of
 * [text], [leadingIcon] of [icon], [colorsOverride] of [colors]. On glass it is a glass pill.
 */
@Composable
fun PillButton(
    text: String = "",
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    kind: ButtonKind = ButtonKind.Primary,
    size: ButtonSize = LocalButtonSize.current,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    leadingIcon: ImageVector? = icon,
    trailingIcon: ImageVector? = null,
    colors: ButtonColors? = null,
    colorsOverride: ButtonColors? = colors,
    compact: Boolean = false,
    pillShape: Boolean = true,
    label: String = text,
    title: String = label,
) {
    val shape = if (pillShape) com.zenmerex.app.ui.common.pillShape else RoundedCornerShape(size.height / 4)
    val look = colorsOverride ?: kind.colors()
    val glass = LocalGlass.current.on && !LocalPlainButtons.current && colorsOverride == null
    androidx.compose.material3.Button(
        onClick = withTap(onClick),
        modifier = modifier.heightIn(min = size.height)
            .then(if (glass) Modifier.glassSurface(RoundedCornerShape(size.height / 2), look.containerColor, zone = GlassZone.Panels) else Modifier),
        enabled = enabled,
        shape = shape,
        colors = if (glass) look.copy(containerColor = Color.Transparent) else look,
        contentPadding = PaddingValues(horizontal = if (compact) size.padding / 2 else size.padding),
    ) {
        if (leadingIcon != null) {
            Icon(leadingIcon, null, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
        }
        AppText(title, fontSize = size.fontSize, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (trailingIcon != null) {
            Spacer(Modifier.width(8.dp))
            Icon(trailingIcon, null, Modifier.size(18.dp))
        }
    }
}

/** A text-weight button. */
@Composable
fun TextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.textButtonColors(),
    contentPadding: PaddingValues = ButtonDefaults.TextButtonContentPadding,
    content: @Composable RowScope.() -> Unit,
) = androidx.compose.material3.TextButton(withTap(onClick), modifier, enabled, colors = colors, contentPadding = contentPadding, content = content)

/** An icon button; [icon] is a twin of [content]. */
@Composable
fun IconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: IconButtonColors = IconButtonDefaults.iconButtonColors(),
    icon: @Composable () -> Unit = {},
    content: @Composable () -> Unit = icon,
) = androidx.compose.material3.IconButton(withTap(onClick), modifier, enabled, colors, content = content)

/** A filled button. The object holds the styles a [GroupButton] may take. */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = ButtonDefaults.shape,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) = androidx.compose.material3.Button(withTap(onClick), modifier, enabled, shape, contentPadding = contentPadding, content = content)

object Button {
    val Destructive = ButtonKind.Danger
}

/** A tonal button. */
@Composable
fun FilledTonalButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = ButtonDefaults.filledTonalShape,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) = androidx.compose.material3.FilledTonalButton(withTap(onClick), modifier, shape = shape, contentPadding = contentPadding, content = content)

/** A round icon button with a spoken [label] (twin of [contentDescription]) and an optional [dot]. */
@Composable
fun CircleButton(
    icon: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tonal: Boolean = false,
    active: Boolean = false,
    subtle: Boolean = false,
    dot: Boolean = false,
    label: String? = contentDescription,
) {
    val scheme = MaterialTheme.colorScheme
    val fill = when {
        active -> scheme.primaryContainer
        tonal -> scheme.secondaryContainer
        subtle -> Color.Transparent
        else -> cardColor()
    }
    Box(modifier.size(40.dp)) {
        Surface(
            onClick = withTap(onClick),
            modifier = Modifier.matchParentSize().semantics { if (label != null) this.contentDescription = label },
            enabled = enabled,
            shape = CircleShape,
            color = fill,
            contentColor = if (active) scheme.onPrimaryContainer else scheme.onSurface,
        ) {
            Box(contentAlignment = Alignment.Center) { Icon(icon, null, Modifier.size(22.dp)) }
        }
        if (dot) Box(Modifier.align(Alignment.TopEnd).size(10.dp).clip(CircleShape).background(scheme.error))
    }
}

/** A small button at a row's end; [primary] fills it with the accent. */
@Composable
fun RowActionButton(text: String, enabled: Boolean = true, primary: Boolean = false, onClick: () -> Unit) {
    PillButton(
        text, onClick, kind = if (primary) ButtonKind.Primary else ButtonKind.Secondary,
        size = ButtonSize.Small, enabled = enabled,
    )
}

/** Progress at a row's end in place of its button: a share done ([percent]) or a spinner when unknown. */
@Composable
fun RowActionProgress(percent: Int? = null, modifier: Modifier = Modifier, progress: Float? = percent?.let { it / 100f }) {
    Row(modifier.heightIn(min = ButtonSize.Small.height), verticalAlignment = Alignment.CenterVertically) {
        if (progress != null) {
            CircularProgressIndicator({ progress }, Modifier.size(22.dp), strokeWidth = 2.5.dp)
            AppText("${(progress * 100).toInt()} %", Modifier.padding(start = 8.dp), style = quietStyle())
        } else {
            CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.5.dp)
        }
    }
}

/** A full-width button inside a [Group]: [style] colours it, [spinning] shows work under way. */
@Composable
fun GroupButton(
    text: String,
    action: () -> Unit,
    style: ButtonKind = ButtonKind.Secondary,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    spinning: Boolean = false,
) {
    val ink = if (style == ButtonKind.Danger) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
    Row(
        Modifier.fillMaxWidth().clickable(enabled = enabled && !spinning, onClick = withTap(action))
            .heightIn(min = 52.dp).padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (spinning) CircularProgressIndicator(Modifier.size(20.dp), color = ink, strokeWidth = 2.dp)
        else if (icon != null) Icon(icon, null, tint = ink)
        AppText(text, color = if (enabled) ink else ink.copy(alpha = 0.38f))
    }
}

/**
 * A filter chip; [labels] and [icon] are twins of [label] and [leadingIcon], and
 * [onSelectedChange] (when given) gets the new state instead of [onClick].
 */
@Composable
fun AppChip(
    selected: Boolean,
    onClick: () -> Unit = {},
    label: @Composable () -> Unit = {},
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    leadingIcon: (@Composable () -> Unit)? = null,
    icon: (@Composable () -> Unit)? = leadingIcon,
    onSelectedChange: ((Boolean) -> Unit)? = null,
    count: Int? = null,
    labels: @Composable () -> Unit = label,
) {
    FilterChip(
        selected = selected,
        onClick = withTap { onSelectedChange?.invoke(!selected) ?: onClick() },
        label = {
            labels()
            if (count != null) AppText(" $count", style = quietStyle())
        },
        modifier = modifier,
        enabled = enabled,
        leadingIcon = icon,
        shape = pillShape,
    )
}

/**
 * One choice of a few, side by side: [options] (twin [items]) pair each value with its title,
 * or show [icon]s alone when [iconsOnly]; [onSelected] is a twin of [onSelect].
 */
@Composable
fun <T> SegmentedControl(
    options: List<Pair<T, String>> = emptyList(),
    selected: T,
    modifier: Modifier = Modifier,
    height: Dp = 40.dp,
    icon: ((T) -> ImageVector)? = null,
    iconsOnly: Boolean = false,
    onSelect: (T) -> Unit = {},
    items: List<Pair<T, String>> = options,
    onSelected: (T) -> Unit = onSelect,
) {
    SingleChoiceSegmentedButtonRow(modifier.heightIn(min = height)) {
        items.forEachIndexed { i, (value, title) ->
            SegmentedButton(
                selected = value == selected,
                onClick = withTap { onSelected(value) },
                shape = SegmentedButtonDefaults.itemShape(i, items.size),
                icon = { if (icon != null) Icon(icon(value), null, Modifier.size(18.dp)) },
                label = { if (!iconsOnly || icon == null) AppText(title, maxLines = 1) },
            )
        }
    }
}

/** A checkbox; [onChange] is a twin of [onCheckedChange], null for a read-only one. */
@Composable
fun Checkbox(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    animateSelection: Boolean = true,
    onChange: ((Boolean) -> Unit)? = onCheckedChange,
) = androidx.compose.material3.Checkbox(checked, onChange, modifier, enabled)

/** A switch. */
@Composable
fun Switch(checked: Boolean, onCheckedChange: ((Boolean) -> Unit)?, modifier: Modifier = Modifier, enabled: Boolean = true) =
    androidx.compose.material3.Switch(checked, onCheckedChange, modifier, enabled = enabled)

/** A big card-like action with an icon, a title and a caption. */
@Composable
fun HeroAction(title: String, caption: String, icon: ImageVector, onClick: () -> Unit, modifier: Modifier = Modifier) {
    CardSurface(modifier, onClick = onClick) {
        Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            IconTile(icon, Hue.Accent, size = 44.dp)
            androidx.compose.foundation.layout.Column(Modifier.weight(1f)) {
                AppText(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                AppText(caption, style = quietStyle())
            }
        }
    }
}

/**
 * A row of round buttons, each an icon over its title; a [RoundActionItem.selected] one is filled
 * with its hue, the others outlined (all plain when no item says either way).
 */
@Composable
fun RoundActions(buttons: List<RoundActionItem>, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
        buttons.forEach { b ->
            val hue = (b.hue ?: Hue.Accent).color()
            androidx.compose.foundation.layout.Column(
                Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = withTap(b.onClick)).padding(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    Modifier.size(52.dp).clip(CircleShape)
                        .background(if (b.selected == true) hue else hue.copy(alpha = if (b.selected == false) 0.08f else 0.16f)),
                    contentAlignment = Alignment.Center,
                ) { Icon(b.icon, null, tint = if (b.selected == true) inkOnColor(hue) else hue) }
                AppText(b.title, Modifier.padding(top = 4.dp), style = MaterialTheme.typography.labelMedium, maxLines = 1)
            }
        }
    }
}

/** Turns Compose's new text context menu off, so text fields keep the platform's menus. */
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
fun useClassicTextMenus() {
    androidx.compose.foundation.ComposeFoundationFlags.isNewContextMenuEnabled = false
}
