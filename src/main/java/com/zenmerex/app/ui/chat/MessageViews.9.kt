package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.theme.LocalDisplayPrefs
import com.zenmerex.app.ui.theme.LocalExtraColors
import com.zenmerex.app.ui.theme.MonoStyle

private fun isReasoningExpanded(state: MutableState<Boolean>) = state.value

private fun setReasoningExpanded(
    state: MutableState<Boolean>,
    v: Boolean
) {
    state.value = v
}

/** Сводка: первая непустая строка размышления, без маркеров **markdown**. */
@Composable
internal fun reasoningViewTitle(
    reasoning: ChatItem.Reasoning,
    palette: Color,
    state: MutableState<Boolean>
) {
    val expanded = isReasoningExpanded(state)
    // Summary is the first non-blank line, trimmed, with one leading and one trailing "**"
    // removed, cut to 80 chars. "  **Plan**\nrest" gives "Plan". Text with no non-blank line falls
    // back to the generic label.
    val summary = reasoning.text.lineSequence()
        .firstOrNull { it.isNotBlank() }
        ?.trim()
        ?.removePrefix("**")
        ?.removeSuffix("**")
        ?.take(80)
        ?: "Рассуждение"
    // When expanded, the header shows only the generic label because the full text is rendered
    // below it.
    AppText(
        text = if (expanded) "Рассуждение" else summary,
        style = MaterialTheme.typography.labelLarge,
        color = palette,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

@Composable
internal fun reasoningViewBody(
    reasoning: ChatItem.Reasoning,
    palette: Color
) {
    SelectionContainer(
        modifier = Modifier.padding(start = 40.dp, end = 14.dp, top = 0.dp, bottom = 12.dp)
    ) {
        ChatMarkdown(
            content = reasoning.text,
            colors = chatMarkdownColors(
                text = palette
            ),
            typography = chatMarkdownTypography()
        )
    }
}
/**
 * The icon is picked from the title alone. "Команда" must match exactly, the others match by
 * prefix, and anything else gets the generic build icon.
 */
private fun toolIcon(name: String, title: String): ImageVector {
    if (title == "Команда") return Icons.Outlined.Terminal
    if (title.startsWith("Правка") || title.startsWith("Запись")) return Icons.Outlined.Edit
    if (title.startsWith("Поиск")) return Icons.Outlined.Search
    if (title.startsWith("Чтение")) return Icons.AutoMirrored.Outlined.InsertDriveFile
    return Icons.Outlined.Build
}

/**
 * Вызов инструмента: иконка по роду (команда/правка/запись/чтение/поиск), заголовок-действие
 * и одной строкой превью деталей. Раскрывается по нажатию (см. [FoldCard]).
 */
@Composable
fun ToolCard(
    item: ChatItem.Tool
) {
    val defaultExpanded = LocalDisplayPrefs.current.expandTools
    // Keyed by item.key, so a card keeps its open state across recomposition and saved state. The
    // display preference is read only when the state is first created, so changing it later does
    // not affect cards already remembered.
    val expanded = rememberSaveable(item.key) { mutableStateOf(defaultExpanded) }
    val palette = LocalExtraColors.current
    val clipboard = LocalClipboardManager.current
    FoldCard(
        expanded = isToolExpanded(expanded),
        onToggle = { setToolExpanded(expanded, !isToolExpanded(expanded)) },
        icon = toolIcon(item.name, item.title),
        title = {
            Column {
                AppText(item.title, style = MaterialTheme.typography.labelLarge)
                item.detail?.let {
                    AppText(
                        text = it.lineSequence().first(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MonoStyle
                    )
                }
            }
        },
        trailing = { toolCardFoldContent(item, palette) },
        body = { toolCardDetails(item, clipboard) }
    )
}

private fun isToolExpanded(expanded: MutableState<Boolean>) = expanded.value

private fun setToolExpanded(
    expanded: MutableState<Boolean>,
    v: Boolean
) {
    expanded.value = v
}
