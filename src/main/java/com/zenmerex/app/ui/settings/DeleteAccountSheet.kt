/*
 * Runs a two-step account deletion flow built from two sheets. The first sheet lists the
 * consequences and only sets showConfirm. The second sheet, a ConfirmByTypingSheet, is composed
 * while that flag is true and is the only place client.deleteAccount is called. Both sheets share
 * the remembered busy and error state. busy blocks the first sheet's dismissal and is passed to
 * the confirm sheet, while error carries the last failure text.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.ButtonKind
import com.zenmerex.app.ui.common.ButtonSize
import com.zenmerex.app.ui.common.ConfirmByTypingSheet
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.PillButton

import kotlinx.coroutines.launch

/**
 * Delete-account sheet. The user first reads what goes (gone forever) vs what stays (with
 * collaborators). "Продолжить" only opens the second barrier: a [ConfirmByTypingSheet] requiring
 * [DELETE_PHRASE] before "Удалить навсегда" can be used. On success [onDeleted] fires; on failure
 * the error is shown and the sheet becomes usable again.
 */
@Composable
fun DeleteAccountSheet(
    client: HappierClient,
    onDismiss: () -> Unit,
    onDeleted: () -> Unit,
) {
    // This scope is tied to this composable, so an in-flight deletion is cancelled if the sheet
    // leaves composition.
    val scope = rememberCoroutineScope()
    var showConfirm by remember { mutableStateOf(false) }
    // busy is set just before the coroutine starts. Only failure sets it back to false; after
    // success it stays true until onDeleted takes over.
    var busy by remember { mutableStateOf(false) }
    // A null error means nothing is shown. It is cleared on each new attempt and when the user
    // backs out, so stale text never reappears.
    var error by remember { mutableStateOf<String?>(null) }

    // Dismissing is ignored while a deletion is in flight.
    AdaptiveSheet({ if (!busy) onDismiss() }, busy) {
        // With fill = false the column can be shorter than its share but never taller, so long
        // text scrolls inside the sheet instead of pushing it off-screen.
        Column(
            Modifier.weight(1f, fill = false).padding(horizontal = 20.dp).padding(bottom = 20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AppText("Удалить аккаунт?", style = MaterialTheme.typography.titleLarge)
            Group("Удалится навсегда") {
                BulletRow("Все ваши устройства — ключи выйдут, они не смогут войти")
                BulletRow("Ваши личные Folders с устройствами и файлами")
                BulletRow("Проект целиком, если вы его владелец (с устройствами и файлами)")
            }
            Group("Останется у других") {
                BulletRow("Проекты, где вы участник, — ваши данные, устройства и файлы, которые вы залили, останутся у коллег и владельцев")
            }
            Row(
                Modifier.padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                PillButton("Отмена", onDismiss, Modifier.weight(1f), ButtonKind.Secondary, size = ButtonSize.Large)
                PillButton(
                    "Продолжить",
                    { showConfirm = true },
                    Modifier.weight(1f),
                    ButtonKind.Danger,
                    size = ButtonSize.Large,
                )
            }
        }
    }

    // The first sheet stays composed underneath. Closing the confirm sheet with "Назад" returns to
    // it.
    if (showConfirm) {
        ConfirmByTypingSheet(
            title = "Удалить навсегда?",
            text = "Аккаунт удалится с сервера со всем, что перечислено, — отменить это нельзя. Это устройство выйдет из аккаунта.",
            phrase = DELETE_PHRASE,
            action = "Удалить навсегда",
            busy = busy,
            error = error,
            dismiss = "Назад",
            onConfirm = {
                busy = true; error = null
                scope.launch {
                    // runCatching turns any thrown error into the failure branch. The message is
                    // built with ErrorText.of, and resetting busy makes the confirm action usable
                    // again.
                    runCatching { client.deleteAccount() }
                        .onSuccess { onDeleted() }
                        .onFailure { error = "Не удалось: ${ErrorText.of(it)}"; busy = false }
                }
            },
            onDismiss = { showConfirm = false; error = null },
        )
    }
}
