/*
 * Renders a column of quick-reply rows, and provides small helpers that put an agent message, a
 * text fragment or a formula source on the clipboard or hand a clip to a callback. QuickReplies
 * routes each option string to onOption on tap, or to onEdit on long press or secondary click. The
 * helpers share no state and can be called in any order.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.text.RichCopy
import com.zenmerex.app.core.text.MarkdownMath
import com.zenmerex.app.platform.onSecondaryClick
import com.zenmerex.app.ui.common.AppText

@Composable
internal fun QuickReplies(
    options: List<String>,
    active: Boolean,
    onOption: ((String) -> Unit)?,
    onEdit: ((String) -> Unit)?,
) {
    // Read once per composition and captured by every row's click lambdas, so tap and long press
    // give different haptic types from the same handle.
    val haptic = LocalHapticFeedback.current
    Column(
        Modifier.fillMaxWidth().padding(top = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // One row per option, in list order. Duplicate strings yield identical rows that pass the
        // same value, and an empty list leaves only the padded empty column.
        options.forEach { option ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(
                        if (active) MaterialTheme.colorScheme.secondaryContainer
                        else MaterialTheme.colorScheme.surfaceContainer,
                    )
                    .then(if (onEdit != null) Modifier.onSecondaryClick { onEdit(option) } else Modifier)
                    .combinedClickable(
                        enabled = onOption != null,
                        onClickLabel = "Отправить вариант",
                        onLongClickLabel = "Изменить перед отправкой",
                        onLongClick = {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            onEdit?.invoke(option)
                        },
                    ) {
                        // combinedClickable is enabled only when onOption is non-null. With a null
                        // onOption neither this tap nor the long press fires, even if onEdit is
                        // set, so the secondary-click modifier above is then the only route to
                        // onEdit.
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        onOption?.invoke(option)
                    }
                    .padding(horizontal = 14.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the text the width left after the 8 dp spacer and the 16 dp
                // icon, so the icon stays at the row's end.
                AppText(
                    option,
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (active) {
                        MaterialTheme.colorScheme.onSecondaryContainer
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                )
                Spacer(Modifier.width(8.dp))
                Icon(
                    Icons.AutoMirrored.Outlined.Send,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = if (active) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.outline
                    },
                )
            }
        }
    }
}

internal fun agentMarkdownClip(onClip: (RichCopy.Clip) -> Unit, text: ChatItem.AgentText, rich: Boolean) {
    // The flag is true unless rich is set and isPlain accepts the text: rich=false gives true,
    // rich=true with plain text gives false, and rich=true with non-plain text gives true.
    onClip(BubbleText.clip(text.text, !rich || !BubbleText.isPlain(text.text)))
}

internal fun agentMarkdownCopyMessage(clipboard: ClipboardManager, text: ChatItem.AgentText) {
    // Copies the raw text field as an unstyled AnnotatedString, so any markup characters in it are
    // copied as written.
    clipboard.setText(AnnotatedString(text.text))
}

internal fun agentMarkdownCopyText(clipboard: ClipboardManager, text: String) {
    clipboard.setText(AnnotatedString(text))
}

internal fun agentMarkdownCopyFormula(clipboard: ClipboardManager, formula: MarkdownMath.Formula) {
    // Copies the formula's source string, not a rendered form.
    clipboard.setText(AnnotatedString(formula.source))
}
