package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.zenmerex.app.core.accounts.AccountService
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.ChoiceRow
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.ItemRow
import com.zenmerex.app.ui.common.SwitchRow
import kotlinx.coroutines.launch

/** The connected AI accounts, and «Добавить ключ API»: a key of a service that takes one, checked and kept sealed (the limits tile's «Добавить подписку или ключ» leads here). */
@Composable
fun AddKeyGroup(client: HappierClient) {
    DisposableEffect(Unit) { SubscriptionsPageDisposable() }
    val accounts by client.accounts.state.collectAsState()
    val scope = rememberCoroutineScope()
    val service = remember { mutableStateOf(AccountService.Anthropic) }
    val key = remember { mutableStateOf("") }
    val label = remember { mutableStateOf("") }
    val watchOnly = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    if (accounts.accounts.isNotEmpty()) Group("Аккаунты") {
        accounts.accounts.forEach { ItemRow(it.label ?: it.service.kindTitle, it.service.kindTitle) }
    }
    Group("Добавить ключ API") {
        AccountService.entries.filter { it.addable && !it.subscription }.forEach { s ->
            ChoiceRow(s.kindTitle, selected = service.value == s, radio = true, onSelect = { service.value = s; error.value = null })
        }
        AppTextField(label.value, { label.value = it }, Modifier.fillMaxWidth(), singleLine = true, label = { AppText("Название") })
        ApiKeyField("Ключ", key.value, error.value, "Вставьте ключ") { key.value = it; error.value = null }
        SwitchRow("Только наблюдать", checked = watchOnly.value) { watchOnly.value = it }
        ConnectButton(busy.value, true) {
            busy.value = true
            scope.launch {
                runCatching { addKeyAccount(client.accounts, null, service.value, key.value, label.value, watchOnly) }
                    .onSuccess { key.value = ""; label.value = "" }
                    .onFailure { error.value = ErrorText.of(it, "нет связи с сервером") }
                busy.value = false
            }
        }
    }
}
