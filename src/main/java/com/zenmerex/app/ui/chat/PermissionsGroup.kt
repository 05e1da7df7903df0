/*
 * Compose pieces for chat setting sheets: a list of session modes with a caller-supplied trailing
 * slot, and a permission-level group that asks for confirmation before a dangerous level is
 * applied.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.material3.Text
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.ModeInfo
import com.zenmerex.app.ui.common.AlertDialog
import com.zenmerex.app.ui.common.ChoiceRow
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.RowDivider
import com.zenmerex.app.ui.common.TextButton

@Composable
private fun SessionParamsOptions(modes: List<ModeInfo>, trailing: @Composable (Boolean) -> Unit, selectedId: String?, onSelect: (String) -> Unit) {
  // Dividers go only between rows, so N modes produce N-1 dividers.
  modes.forEachIndexed { index, mode ->
    if (index > 0) RowDivider()
    // Без выбранного режима отмечается режим "default".
    ChoiceRow(mode.name, mode.description, selected = (selectedId ?: "default") == mode.id, onClick = { onSelect(mode.id) })
  }
  // The trailing slot gets true only when at least one mode row was drawn above it.
  trailing(modes.isNotEmpty())
}

@Composable
fun PermissionsGroup(agent: AgentKind?, permission: String, onPermission: (String) -> Unit) {
  // Remembered flag for whether the confirmation dialog is open.
  var yolo by remember { mutableStateOf(false) }
  Group("Свобода действий") { permissionOptions(agent).forEachIndexed { index, option ->
    if (index > 0) RowDivider()
    // "safe-yolo" и "yolo" также совпадают с "acceptEdits" и "bypassPermissions".
    val selected = permission == option.id || (option.id == "safe-yolo" && permission == "acceptEdits") || (option.id == "yolo" && permission == "bypassPermissions")
    // A dangerous option that is not already the current permission opens the dialog instead of
    // applying. Safe options, and re-tapping the current one, call onPermission at once.
    ChoiceRow(option.title, option.subtitle, selected = selected, danger = option.dangerous, enabled = true, onClick = { if (option.dangerous && permission != option.id) yolo = true else onPermission(option.id) })
  } }
  // Confirming always sends "yolo" and closes the dialog. Cancel or dismissing outside only closes
  // it.
  if (yolo) AlertDialog(onDismissRequest = { yolo = false }, title = { Text("Без подтверждений?") }, text = { Text("Агент сможет выполнять действия без спроса, пока вы видите только телефон.") }, confirmButton = { TextButton(onClick = { yolo = false; onPermission("yolo") }) { Text("Разрешить") } }, dismissButton = { TextButton(onClick = { yolo = false }) { Text("Отмена") } }, danger = true)
}

/** The session sheet's mode group: one row per mode, then [planRow]'s switches. */
@Composable
internal fun modesGroupContent(modes: List<ModeInfo>, planRow: @Composable (Boolean) -> Unit, currentMode: String?, onMode: (String?) -> Unit, scope: ColumnScope) =
  SessionParamsOptions(modes, planRow, currentMode, onMode)
