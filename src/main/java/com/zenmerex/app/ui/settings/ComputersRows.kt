/*
 * Two pieces of the computers settings screen: a row that counts offline computers hidden on this
 * device and clears that hiding when tapped, and a sheet that confirms and runs a node restart.
 * The sheet keeps three state holders (status text, result, busy) and passes them to
 * restartNodeCommand, which runs in a coroutine. The sheet's notice, its busy flag and its buttons
 * are all drawn from those holders, so the restart reports its progress by writing into them.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.ButtonKind
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.PillButton
import kotlinx.coroutines.launch

/** Offline computers hidden on this device: a tap shows them all again. */
@Composable
fun HiddenMachinesRow(count: Int, prefs: AppPrefs) {
    // The count comes from the caller. A tap replaces the whole hidden set with an empty one, so
    // every hidden id is shown again.
    NavRow("Скрытые компьютеры", "Не в сети, скрыты на этом устройстве — нажмите, чтобы показать", Icons.Outlined.VisibilityOff,
        value = count.toString(), hue = Hue.Grey, onClick = { prefs.hiddenMachines = emptySet() })
}

/** Asks the computer's node to restart ([restartNodeCommand]) and shows how it went. */
@Composable
fun RestartNodeSheet(client: HappierClient, m: MachineInfo, onDismiss: () -> Unit) {
    // This scope is tied to the composition, so the launched restart is cancelled if the sheet
    // leaves composition.
    val scope = rememberCoroutineScope()
    val status = remember { mutableStateOf<String?>(null) }
    // Null means no outcome yet, false is a failure (error notice) and true is done.
    val result = remember { mutableStateOf<Boolean?>(null) }
    val busy = remember { mutableStateOf(false) }
    AdaptiveSheet(onDismiss = onDismiss, busy = busy.value) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            AppText("Перезапустить ZenmeRex на «${m.host}»?", style = MaterialTheme.typography.titleLarge)
            AppText("Идущие ответы агентов прервутся; чаты продолжатся после перезапуска.")
            // The notice is drawn as an error only when result is exactly false, so a status
            // written while result is still null shows as a plain notice.
            status.value?.let { Notice(it, error = result.value == false, tone = null) }
            // Once it succeeds, the danger button is replaced by one that only closes the sheet.
            if (result.value == true) PillButton("Готово", onDismiss, Modifier, ButtonKind.Secondary)
            else PillButton(if (busy.value) "Перезапускаю…" else "Перезапустить", {
                // Busy is set before the launch so the button is disabled at once and a second tap
                // cannot start another restart. Clearing result drops the error styling of an
                // earlier failure while the retry runs.
                busy.value = true; result.value = null
                scope.launch { restartNodeCommand(client, m, status, result, busy) }
            }, Modifier, ButtonKind.Danger, enabled = !busy.value, icon = Icons.Outlined.RestartAlt)
        }
    }
}
