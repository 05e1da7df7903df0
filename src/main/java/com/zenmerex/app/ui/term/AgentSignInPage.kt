package com.zenmerex.app.ui.term

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.sync.AgentInstall
import com.zenmerex.app.core.sync.AgentSignIn
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.Button
import com.zenmerex.app.ui.common.PageBar
import kotlinx.coroutines.launch

/**
 * Вход агента [agentId] на компьютере [machineId] страницей: одна сессия входа, пока страница
 * на экране (в профиль [profileId], если он дан), ссылка и код, код со страницы, когда компьютер
 * его просит. Когда вход удался, показывает [subtitle] и зовёт [onSignIn] один раз.
 */
@Composable
fun AgentSignInPage(
    client: HappierClient,
    machineId: String,
    agentId: String,
    agentName: String,
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    profileId: String? = null,
    subtitle: String? = null,
    note: String? = null,
    onSignIn: () -> Unit = {},
) {
    val session = remember(machineId, agentId, profileId) {
        AgentSignIn.Session(AgentInstall.calls(client, machineId), agentId, agentName, profileId = profileId)
    }
    LaunchedEffect(session) { session.run() }
    DisposableEffect(session) { SessionDisposable(session) }
    val state by session.state.collectAsState()
    val code = remember(session) { mutableStateOf("") }
    val codeError = remember(session) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val uri = LocalUriHandler.current
    val done = state.phase == AgentSignIn.Phase.Done
    LaunchedEffect(done) { if (done) onSignIn() }

    Column(modifier) {
        PageBar("Вход в $agentName", onBack = onBack)
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AppText(
                when (state.phase) {
                    AgentSignIn.Phase.Starting -> "Запускаю вход на компьютере…"
                    AgentSignIn.Phase.Waiting -> "Откройте страницу входа и подтвердите вход."
                    AgentSignIn.Phase.Checking -> "Проверяю вход…"
                    AgentSignIn.Phase.Done -> subtitle ?: "Готово: $agentName вошёл в аккаунт."
                    AgentSignIn.Phase.Failed -> state.error ?: "Войти не удалось."
                },
                color = if (state.phase == AgentSignIn.Phase.Failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
            )
            if (state.onComputer) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AgentSignInComputerIcon()
                AppText("Страница входа открылась на компьютере", style = MaterialTheme.typography.bodySmall)
            }
            state.userCode?.let { AppText(it, style = MaterialTheme.typography.headlineSmall) }
            if (!done) state.url?.let { url ->
                Button(onClick = { runCatching { uri.openUri(url) } }) { AppText("Открыть страницу входа") }
            }
            if (state.needsCode && !done) {
                AppTextField(
                    value = code.value,
                    onValueChange = { code.value = it },
                    singleLine = true,
                    isError = codeError.value != null,
                    label = { AgentSignInCodeLabel() },
                )
                codeError.value?.let { AppText(it, color = MaterialTheme.colorScheme.error) }
                Button(
                    onClick = { scope.launch { checkCode(session, code.value.trim(), codeError) } },
                    enabled = code.value.isNotBlank(),
                ) { AppText("Отправить код") }
            }
            if (done) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AgentSignInCheckIcon()
                note?.let { AppText(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            } else note?.let { AppText(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
            state.lines.takeLast(6).forEach { AppText(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
