/*
 * Small private composables that supply fixed content for settings-screen slots: exit-dialog
 * question and warning texts, action labels, a badge, a medal and an agents entry. Several are
 * extensions on BoxScope, ColumnScope or RowScope, so they can only be called where that layout
 * receiver is in scope. The agents entry places agentTilesRow as the trailing content of ItemRow.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.ItemRow
import com.zenmerex.app.ui.common.PictureBadge
import com.zenmerex.app.ui.common.PremiumMedal
import com.zenmerex.app.ui.common.TextBlock
import com.zenmerex.app.ui.sessions.AgentTile

@Composable
private fun premiumMedalSlot() { PremiumMedal() }

@Composable
private fun BoxScope.pictureOptionBadge() { PictureBadge(3) }

@Composable
private fun ColumnScope.emptyColumnSlot() {}

@Composable
private fun exitQuestionText() { AppText("Выйти?") }

@Composable
private fun exitWarningText() { AppText("Ключи этого устройства будут удалены. Чаты на компьютерах продолжат работать, на сервере ничего не изменится. Войти снова — по QR-коду с другого вашего устройства или ключом восстановления.") }

@Composable
private fun RowScope.exitRowLabel() { AppText("Выйти") }

@Composable
private fun RowScope.cancelRowLabel() { AppText("Отмена") }

@Composable
private fun agentsUrlText() { AppText("zenmerex://node?…") }

@Composable
private fun RowScope.pasteLabel() { AppText("Вставить") }

/**
 * Unlike the other row labels, this one is tinted with the theme's error colour.
 */
@Composable
private fun RowScope.deleteLabel() { AppText("Удалить", color = MaterialTheme.colorScheme.error) }

@Composable
private fun RowScope.cancelDialogLabel() { AppText("Отмена") }

@Composable
private fun RowScope.saveLabel() { AppText("Сохранить") }

@Composable
private fun agentTilesRow() {
    // This list sets the left-to-right tile order. The contentDescription below names the agents
    // in the same order, so a change to one needs a matching change to the other.
    val order = listOf(AgentKind.Claude, AgentKind.Codex, AgentKind.Gemini, AgentKind.Qwen, AgentKind.OpenCode)
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top,
        modifier = Modifier.semantics { contentDescription = "Claude Code, Codex, Gemini CLI, Qwen Code, OpenCode" }) {
        order.forEach { AgentTile(it, size = 22.dp) }
    }
}

@Composable
private fun ColumnScope.agentsItemRow() { ItemRow("Агенты", icon = Icons.Outlined.SmartToy, iconHue = Hue.Orange, trailing = { agentTilesRow() }) }

@Composable
private fun ColumnScope.noAgentsText() { TextBlock("Ассистентов пока нет. Создайте первого в разделе «Ассистенты».") }
