/*
 * Shows a bottom sheet explaining one RightsIssue, with two views toggled by the local showRaw
 * flag: a structured explanation and the raw error text. The explanation view adds optional groups
 * only for the inputs that are non-null: where, fixHref, state and onOpen. The status action
 * closes the sheet through onDismiss before calling state.recheck. showRaw is keyed to the issue,
 * so a different issue reopens in the explanation view.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.RowDivider
import com.zenmerex.app.ui.common.TextBlock

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun RightsIssueSheet(
    issue: RightsIssue,
    where: String?,
    fixHref: String?,
    appName: String?,
    state: AssistantSandboxState?,
    onDismiss: () -> Unit,
    onOpen: (() -> Unit)?
) {
    // Switches the sheet between the explanation and the raw error text.
    var showRaw by remember(issue) { mutableStateOf(false) }
    // Read here, in composable scope, so it can be passed to CopyActionItem along with the fix
    // text.
    val clipboard = LocalClipboardManager.current
    AdaptiveSheet(onDismiss = onDismiss) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The heading follows the same flag as the body, so the raw view never shows the
            // issue's title.
            AppText(
                text = if (showRaw) "Текст ошибки" else issue.title,
                style = MaterialTheme.typography.titleLarge
            )
            // The raw view replaces every other group, and its only action returns to the
            // explanation.
            if (showRaw) {
                Group {
                    TextBlock(text = issue.raw)
                }
                Group {
                    ActionRow(title = "К причине", onClick = { showRaw = false })
                }
            } else {
                Group(title = "Почему") {
                    TextBlock(text = issue.reason)
                }
                if (where != null) {
                    Group(title = "Где не работает") {
                        TextBlock(text = where)
                    }
                }
                // The footer names appName when it is given and falls back to a generic phrase
                // otherwise.
                if (fixHref != null) {
                    Group(
                        title = "Что сделать",
                        footer = "Подставьте адрес этого модуля. Выполните на ${appName ?: "компьютере ассистента"}."
                    ) {
                        CopyActionItem(fixHref, clipboard)
                    }
                }
                // The status group's footer appears only when where is also set.
                if (state != null) {
                    Group(
                        footer = if (where != null) "Если вы уже исправили причину, запустите новый ход ассистента." else null
                    ) {
                        // Disabled while offline or while a check is running. Tapping closes the
                        // sheet first, so any result of the recheck shows outside this sheet.
                        ActionRow(
                            title = if (state.checking) "Проверяем…" else "Обновить статус",
                            enabled = state.online && !state.checking,
                            onClick = {
                                onDismiss()
                                state.recheck()
                            }
                        )
                    }
                }
                Group {
                    if (onOpen != null) {
                        // needsModel takes priority over where. For example, needsModel false with
                        // a non-null where gives the permission label.
                        NavRow(
                            title = if (issue.needsModel) "К моделям" else if (where != null) "К разрешению" else "К настройке клетки",
                            detail = where,
                            onClick = onOpen
                        )
                        // Drawn only when the open row exists, so it always sits between two rows.
                        RowDivider(true)
                    }
                    NavRow(title = "Текст ошибки", onClick = { showRaw = true })
                }
            }
        }
    }
}
