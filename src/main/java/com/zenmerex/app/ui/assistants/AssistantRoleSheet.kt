/*
 * Shows a bottom sheet where the user edits an assistant's role text and saves it into the account
 * settings through the client. The avatar key taken from the assistant's session does two jobs: it
 * keys the remembered text and it selects the entry that Assistants.withRole updates. A busy flag
 * ties the save coroutine to the UI. While a save is in flight it blocks dismissal and the button,
 * and it is reset only when the save fails.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.Button
import com.zenmerex.app.ui.common.Hint

import kotlinx.coroutines.launch

// Bottom sheet for editing an assistant's role signature; saves it into the account settings.
@Composable
fun AssistantRoleSheet(
    client: HappierClient,
    assistant: Assistants.Assistant,
    onDismiss: () -> Unit,
) {
    // When the session gives no avatar key, the function returns before rendering anything, so no
    // sheet appears.
    val key = Assistants.avatarKey(assistant.session) ?: return
    // Seeded once per key so recompositions don't overwrite what the user is typing.
    var role by remember(key) { mutableStateOf(assistant.role ?: "") }
    var busy by remember { mutableStateOf(false) }
    var errorText by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Dismiss requests are ignored while busy, so the sheet cannot close in the middle of a save.
    AdaptiveSheet(onDismiss = { if (!busy) onDismiss() }) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            AppText("Роль", style = MaterialTheme.typography.titleLarge)
            AppTextField(
                value = role,
                onValueChange = { role = it },
                modifier = Modifier.fillMaxWidth(),
                label = { AppText("Роль") },
                placeholder = { AppText("Без роли") },
                singleLine = true,
            )
            Hint("Подпись под именем. На характер и поручения не влияет; можно оставить пустой.")
            errorText?.let {
                AppText(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            // Only the typed text is trimmed in this comparison, so a stored role "Повар" with
            // typed "Повар " counts as unchanged and leaves the button disabled.
            val changed = !busy && role.trim() != (assistant.role ?: "")
            Button(
                onClick = {
                    busy = true
                    scope.launch {
                        // On success the sheet closes and busy stays true. On failure an error
                        // message appears, with a fixed fallback text, and busy is cleared so the
                        // user can retry.
                        runCatching {
                            // The lambda receives the settings object and returns it with this
                            // key's role set by Assistants.withRole.
                            client.updateAccountSettings { obj -> Assistants.withRole(obj, key, role) }
                        }.onSuccess { onDismiss() }
                            .onFailure { errorText = ErrorText.of(it, "Не удалось сохранить"); busy = false }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = changed,
            ) { AppText(if (busy) "Сохраняю…" else "Сохранить") }
        }
    }
}
