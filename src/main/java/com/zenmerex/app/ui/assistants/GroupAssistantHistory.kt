/*
 * Compose UI for a group assistant's history settings. A card shows one radio row per
 * TeamProfiles.Sees entry, and the selected row expands to show its extra controls. Choices live
 * in local remembered state and reach the caller only through onSelect when Save is pressed. The
 * file also holds a status hint with optional retry and discard buttons, and a small drag-handle
 * bar.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.TeamProfiles
import com.zenmerex.app.ui.common.ChoiceRow
import com.zenmerex.app.ui.common.Hint
import com.zenmerex.app.ui.common.PillRow
import com.zenmerex.app.ui.common.TextButton

@Composable
fun GroupAssistantHistory(
    me: String,
    peers: List<TeamPeer>,
    initialSees: TeamProfiles.Sees,
    initialWindow: Int,
    initialAuthors: List<String>,
    onSelect: (TeamProfiles.Sees, Int, List<String>) -> Unit,
) {
    // The initial values seed the state only on first composition. Because remember has no keys,
    // later changes to initialSees, initialWindow or initialAuthors are ignored.
    var sees by remember { mutableStateOf(initialSees) }
    var window by remember { mutableStateOf(initialWindow) }
    var authors by remember { mutableStateOf(initialAuthors) }
    GroupSettingCard {
        // Rows follow the enum's declaration order, and a divider goes before every row except the
        // first.
        TeamProfiles.Sees.entries.forEachIndexed { index, option ->
            if (index > 0) SettingDivider()
            ChoiceRow(
                title = option.title,
                selected = sees == option,
                radio = true,
                onClick = remember(option) { { sees = option } },
            )
            // Дополнительные настройки раскрываются только под выбранным режимом.
            if (sees == option) {
                Column(Modifier.padding(start = 16.dp, top = 6.dp, end = 16.dp, bottom = 20.dp)) {
                    // Author chips appear only in Selected mode. The window stepper and the note
                    // are hidden only in Call mode, so Selected shows chips, stepper, example and
                    // note, while Call shows just the example.
                    if (sees == TeamProfiles.Sees.Selected) {
                        AuthorChips("Чьи сообщения", peers, authors) { authors = it }
                    }
                    if (sees != TeamProfiles.Sees.Call) {
                        WindowStepper(window, { window = it })
                        Spacer(Modifier.height(14.dp))
                    }
                    // The preview appears in every mode and always gets the current authors list,
                    // even outside Selected mode.
                    HistoryExample(me, sees, peers, authors)
                    if (sees != TeamProfiles.Sees.Call) {
                        SettingNote(
                            Icons.Outlined.History,
                            "Что было до вступления — только при открытой истории группы",
                            Modifier.padding(top = 14.dp),
                        )
                    }
                }
            }
        }
    }
    // Save passes all three values whatever the mode, so a window or authors set while another
    // mode was open are passed along too.
    TextButton(onClick = { onSelect(sees, window, authors) }) { Text("Сохранить") }
}

@Composable
fun TeamProfileStatus(
    status: String?,
    retry: (() -> Unit)?,
    discard: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // A null status draws nothing at all, buttons included.
    if (status == null) return
    Column(modifier) {
        Hint(status)
        // Кнопки показываются только когда доступны оба действия.
        if (retry != null && discard != null) {
            PillRow {
                TextButton(onClick = retry) { Text("Повторить") }
                TextButton(onClick = discard) { Text("Отменить") }
            }
        }
    }
}

@Composable
fun GroupAssistantDragHandle() {
    // A 36 by 4 dp bar with 2 dp corners, so its ends are fully rounded, filled with the theme's
    // outline color.
    Box(
        Modifier
            .padding(top = 10.dp, bottom = 26.dp)
            .size(36.dp, 4.dp)
            .background(MaterialTheme.colorScheme.outline, RoundedCornerShape(2.dp))
    )
}
