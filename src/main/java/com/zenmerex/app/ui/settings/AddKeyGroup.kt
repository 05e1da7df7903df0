/*
 * Composes the accounts settings page from groups that share local state: connected accounts whose
 * tap opens an edit card, auto-switch toggles, a Codex device-code sign-in and an API key form.
 * Store calls run in coroutines on this composable's scope. Failures land in failed, shown as a
 * danger notice, or in error, shown by the key field. busy is set by both the Codex sign-in and
 * the key add; it gates the Codex row and is passed to ConnectButton.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Login
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import com.zenmerex.app.core.accounts.AccountService
import com.zenmerex.app.core.accounts.AccountsStore
import com.zenmerex.app.core.accounts.ConnectedAccount
import com.zenmerex.app.core.accounts.ConnectedAccounts
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.ChoiceRow
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.NoticeTone
import com.zenmerex.app.ui.common.SwitchRow
import com.zenmerex.app.ui.common.TextButton
import kotlinx.coroutines.launch

/**
 * The connected AI accounts (each opens its card: name, the agent's default, delete), their auto-switch, «Добавить ключ API» (a key of a service that takes one, checked and kept sealed) and
 * «Вход в Codex» (a device code approved on the sign-in page); the limits tile's «Добавить подписку или ключ» leads here.
 */
@Composable
fun AddKeyGroup(client: HappierClient) {
    // The key Unit never changes, so whatever SubscriptionsPageDisposable returns lives for as
    // long as this page stays in composition.
    DisposableEffect(Unit) { SubscriptionsPageDisposable() }
    val accounts by client.accounts.state.collectAsState()
    val scope = rememberCoroutineScope()
    // The form starts on Anthropic. These states survive recomposition but reset when the page
    // leaves composition.
    val service = remember { mutableStateOf(AccountService.Anthropic) }
    val key = remember { mutableStateOf("") }
    val label = remember { mutableStateOf("") }
    val watchOnly = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val picked = remember { mutableStateOf<ConnectedAccount?>(null) }
    val failed = remember { mutableStateOf<String?>(null) }
    // The whole group is omitted when no account is connected.
    if (accounts.accounts.isNotEmpty()) Group("Аккаунты") {
        accounts.accounts.forEach { acc ->
            val main = accounts.defaultOf(acc.service.agentId) == acc.choice
            // An account without a label is titled by its service kind.
            NavRow(acc.label ?: acc.service.kindTitle, acc.service.kindTitle + if (main) " · по умолчанию" else "", onClick = { picked.value = acc })
        }
    }
    // A subscription's added accounts take turns when one reaches its limit (the settings index's «Автопереключение аккаунтов»).
    ConnectedAccounts.AGENTS.filter { AccountService.subscriptionOf(it) != null && accounts.forAgent(it).size > 1 }.forEach { agent ->
        Group { SwitchRow("Автопереключение аккаунтов", AccountService.subscriptionOf(agent)!!.kindTitle, accounts.autoSwitch(agent)) { on ->
            scope.launch { failed.value = runCatching { client.accounts.setAutoSwitch(agent, on) }.exceptionOrNull()?.let { ErrorText.of(it) } }
        } }
    }
    // failed holds the last auto-switch or card-action outcome. A later success sets it to null,
    // which hides the notice.
    failed.value?.let { Notice("Не получилось: $it", tone = NoticeTone.Danger) }
    // The card shows while an account is picked, and picking another account replaces it.
    picked.value?.let { acc ->
        val name = remember(acc.key) { mutableStateOf(acc.label.orEmpty()) }
        fun act(job: suspend (AccountsStore) -> Unit) {
            // Each card action closes the card first, then runs its job against client.accounts.
            picked.value = null
            scope.launch { failed.value = runCatching { job(client.accounts) }.exceptionOrNull()?.let { ErrorText.of(it) } }
        }
        Group(acc.service.kindTitle) {
            AppTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), singleLine = true, label = { AppText("Название") })
            Row {
                TextButton({ act { renameAccount(it, acc, name.value) } }) { AppText("Сохранить") }
                TextButton({ act { setAccountDefault(it, acc.service.agentId, acc) } }) { AppText("По умолчанию") }
                // Delete runs at once, with no confirmation step here.
                TextButton({ act { it.delete(acc) } }) { AppText("Удалить", color = MaterialTheme.colorScheme.error) }
            }
        }
    }
    // While codex is set, the row shows the user code and opens the verification page instead of
    // starting another sign-in.
    val codex = remember { mutableStateOf<AccountsStore.CodexDevice?>(null) }
    val uri = LocalUriHandler.current
    Group("Подписка ChatGPT") {
        val d = codex.value
        if (d != null) ActionRow("Откройте страницу входа, код ${d.userCode}", Icons.AutoMirrored.Outlined.OpenInNew) { uri.openUri(d.verificationUrl) }
        else ActionRow("Вход в Codex", Icons.AutoMirrored.Outlined.Login, enabled = !busy.value) {
            busy.value = true
            scope.launch {
                // startCodex's result is stored in codex before finishCodexAccount runs, so the
                // code row shows for as long as that call lasts.
                runCatching { finishCodexAccount(client.accounts, client.accounts.startCodex().also { codex.value = it }, null, label, watchOnly) }
                    .onFailure { error.value = ErrorText.of(it, "нет связи с сервером") }
                // On either outcome, codex is cleared and busy is released afterwards.
                codex.value = null
                busy.value = false
            }
        }
    }
    Group("Добавить ключ API") {
        // Only addable, non-subscription services are offered. Choosing one clears a stale error.
        AccountService.entries.filter { it.addable && !it.subscription }.forEach { s ->
            ChoiceRow(s.kindTitle, selected = service.value == s, radio = true, onSelect = { service.value = s; error.value = null })
        }
        AppTextField(label.value, { label.value = it }, Modifier.fillMaxWidth(), singleLine = true, label = { AppText("Название") })
        // Editing the key also clears the error.
        ApiKeyField("Ключ", key.value, error.value, "Вставьте ключ") { key.value = it; error.value = null }
        SwitchRow("Только наблюдать", checked = watchOnly.value) { watchOnly.value = it }
        ConnectButton(busy.value, true) {
            busy.value = true
            scope.launch {
                // On success only the key and label are emptied. The chosen service and the
                // watch-only switch keep their values for the next key.
                runCatching { addKeyAccount(client.accounts, null, service.value, key.value, label.value, watchOnly) }
                    .onSuccess { key.value = ""; label.value = "" }
                    .onFailure { error.value = ErrorText.of(it, "нет связи с сервером") }
                // busy is released after either outcome, which re-enables the Codex row.
                busy.value = false
            }
        }
    }
}
