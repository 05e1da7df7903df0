package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.UsageProbe
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hint
import com.zenmerex.app.ui.common.ProviderUsageCard
import com.zenmerex.app.ui.common.TextButton

@Composable
private fun ColumnScope.removeOfflineComputerRow(removing: Boolean, pending: MutableState<Boolean>) {
    // While removing is true the label shows progress and the row is disabled, so it can't be tapped
    // again mid-removal.
    ActionRow(
        if (removing) "Удаляем из списка…" else "Удалить из списка",
        Icons.Outlined.Delete, true, enabled = !removing,
    ) { showRemovePrompt(pending, true) }
}

@Composable
private fun removeOfflineComputerConfirm(pending: MutableState<Boolean>, client: HappierClient, m: MachineInfo) {
    // Removal runs only from this confirm button. pending is cleared before the call is made, so
    // the prompt is dismissed first.
    TextButton(onClick = {
        pending.value = false
        client.removeOfflineMachine(m.id)          // ← сам ПОСЛЕ подтверждения
    }) { AppText("Удалить") }
}

@Composable
private fun removeOfflineComputerDismiss(pending: MutableState<Boolean>) {
    TextButton(onClick = { showRemovePrompt(pending, false) }) { AppText("Отмена") }
}

@Composable
private fun removeOfflineComputerPrompt(m: MachineInfo) {
    AppText("Удалить «${m.host}» из списка?")
}

@Composable
private fun removeOfflineComputerError(failed: String) {
    // Error text can be long, so it scrolls vertically.
    AppText(
        failed,
        modifier = Modifier.verticalScroll(rememberScrollState()),
    )
}

@Composable
fun ReadingsPage(client: HappierClient) {
    val usage by client.usage.collectAsState()
    val errors by client.usageErrors.collectAsState()
    Hint("Здесь всё, что пришло о лимитах, как есть — и то, чью подписку не понять. Для проверки; обычные цифры — в «Подписках и лимитах».")
    // Errors alone never fill this list; only readings do.
    if (usage.isEmpty()) {
        Group { AppText("Ещё ни одного ответа. Включите в «Компьютерах» лимиты у хотя бы одной машины — или занесите подписку вручную.") }
    }
    // Newest readings first
    usage.values.sortedByDescending { it.fetchedAt }.forEach { u ->
        val err = errors[u.providerId + ":" + u.machineId]
        // The error key joins providerId and machineId with a colon; for provider p on machine m1
        // it is "p:m1". A reading with no matching entry shows no error text.
        ProviderUsageCard(u, err?.let(UsageProbe::errorText))
    }
}

/** Shows ([on]) or drops the removal prompt. */
private fun showRemovePrompt(pending: MutableState<Boolean>, on: Boolean) { pending.value = on }
