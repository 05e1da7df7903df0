/*
 * Shows a sheet listing the per-chat notification choices, with the row whose value equals the
 * current override marked as selected. A tap reports that row's value through onPick, including
 * null for following the global mode, while dismissing goes through onDismiss.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.notify.NotifyPolicy
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.ChoiceRow
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.RowDivider

/**
 * The per-chat notification picker: one [ChoiceRow] per [ChatNotify.Choice]
 * inside a [Group], the current choice selected.
 */
@Composable
fun ChatNotifySheet(
    chat: NotifyPolicy.Chat?,
    onDismiss: () -> Unit,
    onPick: (NotifyPolicy.Chat?) -> Unit,
) {
    AdaptiveSheet(onDismiss) {
        // The horizontal padding of 16dp and bottom padding of 20dp wrap the whole content, and
        // 12dp separates the title from the group.
        Column(
            Modifier.padding(horizontal = 16.dp).padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The extra 4dp insets the title to 20dp from the edge, while the group stays at 16dp.
            AppText(
                "Уведомления этого чата",
                Modifier.padding(horizontal = 4.dp),
                style = MaterialTheme.typography.titleLarge,
            )
            Group {
                // Rows appear in the order of ChatNotify.choices.
                ChatNotify.choices.forEachIndexed { i, choice ->
                    // Divider above every row but the first.
                    if (i > 0) RowDivider()
                    // Selection uses equality, so when chat is null the first row, whose value is
                    // null, is the selected one.
                    ChoiceRow(
                        title = choice.title,
                        subtitle = choice.subtitle,
                        selected = choice.value == chat,
                        onClick = { onPick(choice.value) },
                    )
                }
            }
        }
    }
}
