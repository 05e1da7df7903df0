package com.zenmerex.app.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.background
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.DropdownMenuItem as M3DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The layout every list row of the kit shares: a leading tile (or [leading]), the title over an
 * optional subtitle, a [value] and [trailing] content at the end, and a chevron when [chevron].
 */
@Composable
internal fun KitRow(
    title: String,
    subtitle: String?,
    icon: ImageVector?,
    hue: Hue?,
    modifier: Modifier = Modifier,
    value: String? = null,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    titleColor: Color = Color.Unspecified,
    subtitleColor: Color = Color.Unspecified,
    iconTint: Color? = null,
    chevron: Boolean = false,
) {
    val alpha = if (enabled) 1f else 0.38f
    Row(
        modifier.fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(enabled = enabled, onClick = withTap(onClick)) else Modifier)
            .heightIn(min = 52.dp).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        when {
            leading != null -> leading()
            icon != null -> IconTile(icon, hue ?: Hue.Accent, size = 30.dp, tint = iconTint)
        }
        Column(Modifier.weight(1f)) {
            AppText(title, color = titleColor.takeOrElse { MaterialTheme.colorScheme.onSurface }.copy(alpha = alpha), style = MaterialTheme.typography.bodyLarge)
            if (!subtitle.isNullOrEmpty()) {
                AppText(subtitle, color = subtitleColor.takeOrElse { MaterialTheme.colorScheme.onSurfaceVariant }.copy(alpha = alpha), style = MaterialTheme.typography.bodySmall)
            }
        }
        if (!value.isNullOrEmpty()) AppText(value, style = quietStyle(), maxLines = 1, overflow = TextOverflow.Ellipsis)
        trailing?.invoke()
        if (chevron) Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * A row that opens something: title, subtitle, icon tile, a value at the end and a chevron.
 * Twins: [tint]/[tone]/[accent]/[iconHue]/[leadingHue] of [hue]; [caption]/[sub]/[description]/
 * [detail]/[info]/[secondary] of [subtitle]; [primary] of [title]; [tail] of [value];
 * [leadingIcon] of [icon]; [leading] of [picture]; [badge]/[count] show a count; [accessory] and
 * [content] go at the end.
 */
@Composable
fun NavRow(
    title: String = "",
    subtitle: String? = null,
    icon: ImageVector? = null,
    value: String? = null,
    hue: Hue? = null,
    picture: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
    tint: Hue? = hue,
    tone: Hue? = tint,
    accent: Hue? = tone,
    iconHue: Hue? = accent,
    leadingHue: Hue? = iconHue,
    leadingIcon: ImageVector? = icon,
    leading: (@Composable () -> Unit)? = picture,
    caption: String? = subtitle,
    sub: String? = caption,
    description: String? = sub,
    detail: String? = description,
    info: String? = detail,
    secondary: String? = info,
    status: String? = null,
    subtitleColor: Long? = null,
    primary: String = title,
    tail: String? = value,
    badge: String? = null,
    count: String? = badge,
    countHue: Hue? = null,
    fresh: Boolean = false,
    arrowLast: Boolean = true,
    enabled: Boolean = true,
    accessory: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    content: (@Composable () -> Unit)? = null,
    onClick: () -> Unit = {},
) {
    val countColor = countHue?.color() ?: MaterialTheme.colorScheme.primary
    KitRow(
        primary, listOfNotNull(secondary, status).joinToString(" · ").ifEmpty { null }, leadingIcon, leadingHue, modifier,
        tail, enabled, onClick, leading,
        trailing = {
            if (fresh) FreshDot()
            if (count != null) AppText(
                count, Modifier.clip(CircleShape).background(countColor).padding(horizontal = 8.dp, vertical = 2.dp),
                color = inkOnColor(countColor), style = MaterialTheme.typography.labelMedium,
            )
            content?.invoke()
            accessory?.invoke()
            trailing?.invoke()
        },
        subtitleColor = subtitleColor?.let { Color(it) } ?: Color.Unspecified, chevron = arrowLast,
    )
}

/** Black or white, whichever reads better on [fill]. */
@Composable
internal fun inkOnColor(fill: Color): Color = com.zenmerex.app.ui.theme.inkOn(fill)

/** A small dot that marks something new. */
@Composable
fun FreshDot(modifier: Modifier = Modifier) {
    Box(modifier.size(8.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary))
}

/**
 * A list item: title, subtitle, icon and [trailing] content; [headline]/[supporting] are twins of
 * [title]/[subtitle], [onTap] of [onClick], [leadingIcon]/[symbol] of [icon], [leadingVisual] of
 * [leading]; [status] colours a dot at the start, [muted] greys the row out.
 */
@Composable
fun ItemRow(
    title: String = "",
    subtitle: String? = null,
    icon: ImageVector? = null,
    trailing: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
    hue: Hue? = null,
    tint: Hue? = hue,
    tone: Hue? = tint,
    iconHue: Hue? = tone,
    leadingHue: Hue? = iconHue,
    iconTint: Color? = null,
    leadingIcon: ImageVector? = icon,
    symbol: ImageVector? = leadingIcon,
    leading: (@Composable () -> Unit)? = null,
    leadingVisual: (@Composable () -> Unit)? = leading,
    headline: String = title,
    supporting: String? = subtitle,
    description: String? = supporting,
    caption: String? = description,
    sub: String? = caption,
    value: String? = null,
    status: Color? = null,
    muted: Boolean = false,
    showChevron: Boolean = false,
    onClick: (() -> Unit)? = null,
    onTap: (() -> Unit)? = onClick,
) {
    KitRow(
        headline, sub, symbol, leadingHue, modifier, value, !muted, onTap,
        leading = leadingVisual ?: status?.let { { Box(Modifier.size(10.dp).clip(CircleShape).background(it)) } },
        trailing = trailing, iconTint = iconTint, chevron = showChevron,
    )
}

/** A two-column row: a label and its value. */
@Composable
fun InfoRow(title: String, value: String, subtitle: String? = null) {
    KitRow(title, subtitle, null, null, value = value)
}

/**
 * A row with a switch. Twins: [value]/[on] of [checked]; [onCheckedChange]/[onValue]/[onChecked]/
 * [onChanged]/[onClick] of [onChange]; [label]/[name] of [title]; [hint]/[description]/[summary]/
 * [sub] of [subtitle]; [tone]/[accent]/[color] of [hue]; [leading] of [icon].
 */
@Composable
fun SwitchRow(
    title: String = "",
    subtitle: String? = null,
    checked: Boolean = false,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    hue: Hue? = null,
    onChange: (Boolean) -> Unit = {},
    value: Boolean = checked,
    on: Boolean = value,
    onCheckedChange: (Boolean) -> Unit = onChange,
    onValue: (Boolean) -> Unit = onCheckedChange,
    onChecked: (Boolean) -> Unit = onValue,
    onChanged: (Boolean) -> Unit = onChecked,
    label: String = title,
    name: String = label,
    hint: String? = subtitle,
    description: String? = hint,
    summary: String? = description,
    sub: String? = summary,
    tone: Hue? = hue,
    accent: Hue? = tone,
    color: Hue? = accent,
    leading: ImageVector? = icon,
    onClick: (Boolean) -> Unit = onChanged,
) {
    val toggle = withTap { onClick(!on) }
    KitRow(
        name, sub, leading, color, enabled = enabled, onClick = toggle,
        trailing = { androidx.compose.material3.Switch(on, { onClick(it) }, enabled = enabled) },
    )
}

/**
 * A row that picks one of [options]: the chosen one's title at the end; a tap opens the list.
 * Twins: [label] of [title]; [selection]/[value]/[current] of [selected]; [items] of [options];
 * [onSelect]/[onPick]/[onPicked]/[onSelected]/[onValueChange]/[onSelectedChange] of [onChange];
 * [tint]/[tone] of [hue]; [leadingIcon]/[leading] of [icon]; [hint]/[description]/[detail] of
 * [subtitle].
 */
@Composable
fun <T> PickerRow(
    title: String = "",
    options: List<Option<T>> = emptyList(),
    selected: T? = null,
    icon: ImageVector? = null,
    hue: Hue? = null,
    subtitle: String? = null,
    enabled: Boolean = true,
    label: String = title,
    items: List<Option<T>> = options,
    selection: T? = selected,
    value: T? = selection,
    current: T? = value,
    tint: Hue? = hue,
    tone: Hue? = tint,
    leadingIcon: ImageVector? = icon,
    leading: ImageVector? = leadingIcon,
    hint: String? = subtitle,
    description: String? = hint,
    detail: String? = description,
    onSelect: (T) -> Unit = {},
    onPick: (T) -> Unit = onSelect,
    onPicked: (T) -> Unit = onPick,
    onSelected: (T) -> Unit = onPicked,
    onValueChange: (T) -> Unit = onSelected,
    onSelectedChange: (T) -> Unit = onValueChange,
    onChange: (T) -> Unit = onSelectedChange,
) {
    var open by remember { mutableStateOf(false) }
    Box {
        KitRow(
            label, detail, leading, tone, value = items.firstOrNull { it.value == current }?.title,
            enabled = enabled, onClick = { open = true }, chevron = true,
        )
        DropdownMenu(open, { open = false }) {
            items.forEach { option ->
                DropdownMenuItem(
                    text = { AppText(option.title) },
                    onClick = { open = false; onChange(option.value) },
                    leadingIcon = { if (option.value == current) Icon(Icons.Outlined.Check, null) },
                )
            }
        }
    }
}

/** A menu item of the kit's menus. */
@Composable
fun DropdownMenuItem(
    text: @Composable () -> Unit,
    onClick: () -> Unit,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
) = M3DropdownMenuItem(text, withTap(onClick), leadingIcon = leadingIcon, trailingIcon = trailingIcon, enabled = enabled)

/**
 * A row that does something; [destructive] (twin [danger]) colours it as a danger. Twins:
 * [label]/[text] of [title]; [leadingIcon] of [icon]; [sub]/[detail]/[value] of [subtitle];
 * [highlight] of [highlighted].
 */
@Composable
fun ActionRow(
    title: String = "",
    icon: ImageVector? = null,
    destructive: Boolean = false,
    enabled: Boolean = true,
    subtitle: String? = null,
    iconTint: Color? = null,
    showChevron: Boolean = false,
    highlighted: Boolean = false,
    highlight: Boolean = highlighted,
    danger: Boolean = destructive,
    label: String = title,
    text: String = label,
    leadingIcon: ImageVector? = icon,
    sub: String? = subtitle,
    detail: String? = sub,
    value: String? = detail,
    onClick: () -> Unit = {},
) {
    val ink = when {
        danger -> MaterialTheme.colorScheme.error
        highlight -> MaterialTheme.colorScheme.primary
        else -> Color.Unspecified
    }
    KitRow(
        text, value, null, null, enabled = enabled, onClick = onClick,
        leading = leadingIcon?.let { { Icon(it, null, tint = iconTint ?: ink.takeOrElse { MaterialTheme.colorScheme.primary }) } },
        titleColor = ink, chevron = showChevron,
    )
}

/**
 * A row with its own action at the end ([trailing], twin [action]). Twins: [text] of [title];
 * [description]/[caption] of [subtitle]; [leading]/[vector] of [icon]; [tint]/[tone] of [hue].
 */
@Composable
fun ActionItemRow(
    title: String = "",
    subtitle: String? = null,
    icon: ImageVector? = null,
    hue: Hue? = null,
    onClick: (() -> Unit)? = null,
    text: String = title,
    description: String? = subtitle,
    caption: String? = description,
    leading: ImageVector? = icon,
    vector: ImageVector? = leading,
    tint: Hue? = hue,
    tone: Hue? = tint,
    scheme: Hue? = tone,
    action: (@Composable () -> Unit)? = null,
    trailing: @Composable () -> Unit = { action?.invoke() },
) {
    KitRow(text, caption, vector, scheme, onClick = onClick, trailing = trailing)
}

/**
 * A row of a one-of-many choice: a check (or a [radio] button) when [selected]. Twins: [label]/
 * [primary] of [title]; [secondary]/[caption]/[description]/[hint] of [subtitle]; [tint]/[accent]
 * of [hue]; [onSelect] of [onClick]; [accessory] of [trailing].
 */
@Composable
fun ChoiceRow(
    title: String = "",
    subtitle: String? = null,
    selected: Boolean = false,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    hue: Hue? = null,
    radio: Boolean = false,
    danger: Boolean = false,
    chevron: Boolean = false,
    expandable: Boolean = chevron,
    contentPadding: androidx.compose.foundation.layout.PaddingValues? = null,
    label: String = title,
    primary: String = label,
    secondary: String? = subtitle,
    caption: String? = secondary,
    description: String? = caption,
    hint: String? = description,
    tint: Hue? = hue,
    accent: Color? = null,
    trailing: (@Composable () -> Unit)? = null,
    accessory: (@Composable () -> Unit)? = trailing,
    onSelect: () -> Unit = {},
    onClick: () -> Unit = onSelect,
) {
    KitRow(
        primary, hint, icon, tint,
        if (contentPadding != null) Modifier.padding(contentPadding) else Modifier,
        enabled = enabled, onClick = onClick,
        leading = if (radio) ({ RadioButton(selected, null) }) else null,
        trailing = {
            accessory?.invoke()
            if (selected && !radio) Icon(Icons.Outlined.Check, null, tint = accent ?: MaterialTheme.colorScheme.primary)
        },
        titleColor = if (danger) MaterialTheme.colorScheme.error else Color.Unspecified,
        chevron = expandable,
    )
}

/**
 * A labelled slider; [format] words the value, [onCommit] gets it when the drag ends and
 * [onChange] while it moves. [signed] shows a plus sign on positive values.
 */
@Composable
fun SliderRow(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    format: (Float) -> String = { "%.2f".format(it) },
    steps: Int = 0,
    signed: Boolean = false,
    hint: String? = null,
    enabled: Boolean = true,
    onCommit: (Float) -> Unit = {},
    onChange: (Float) -> Unit = {},
) {
    var shown by remember(value) { mutableFloatStateOf(value) }
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AppText(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
            AppText((if (signed && shown > 0f) "+" else "") + format(shown), style = quietStyle(), fontWeight = FontWeight.Medium)
        }
        Slider(shown, { shown = it; onChange(it) }, enabled = enabled, valueRange = range, steps = steps, onValueChangeFinished = { onCommit(shown) })
        if (hint != null) Hint(hint)
    }
}
