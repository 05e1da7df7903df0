package com.zenmerex.app.ui.term

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import com.zenmerex.app.core.term.TerminalLaunch
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.Button
import com.zenmerex.app.ui.common.TextButton
import kotlinx.coroutines.launch

/**
 * Signs an agent's CLI in on the computer of [launch]: runs one [AgentSignIn.Session] while the
 * sheet is shown, shows the sign-in link and code, takes a code from the page when the computer
 * asks for one, and cancels the session when the sheet goes away.
 */
@Composable
fun MachineSignInSheet(client: HappierClient, launch: TerminalLaunch, onClose: () -> Unit) {
    val session = remember(launch) {
        AgentSignIn.Session(AgentInstall.calls(client, launch.machineId), launch.signInAgent ?: launch.key, launch.title)
    }
    LaunchedEffect(session) { session.run() }
    DisposableEffect(session) { SessionDisposable(session) }
    val state by session.state.collectAsState()
    val code = remember(session) { mutableStateOf("") }
    val codeError = remember(session) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val uri = LocalUriHandler.current

    AdaptiveSheet(onDismiss = onClose) {
        Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            AppText("Вход в ${launch.title}", style = MaterialTheme.typography.titleLarge)
            AppText(
                when (state.phase) {
                    AgentSignIn.Phase.Starting -> "Запускаю вход на компьютере…"
                    AgentSignIn.Phase.Waiting -> "Откройте страницу входа и подтвердите вход."
                    AgentSignIn.Phase.Checking -> "Проверяю вход…"
                    AgentSignIn.Phase.Done -> "Готово: ${launch.title} вошёл в аккаунт."
                    AgentSignIn.Phase.Failed -> state.error ?: "Войти не удалось."
                },
                color = if (state.phase == AgentSignIn.Phase.Failed) MaterialTheme.colorScheme.error else androidx.compose.ui.graphics.Color.Unspecified,
            )
            if (state.onComputer) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AgentSignInComputerIcon()
                    AppText("Страница входа открылась на компьютере", style = MaterialTheme.typography.bodySmall)
                }
            }
            state.userCode?.let { AppText(it, style = MaterialTheme.typography.headlineSmall) }
            state.url?.let { url ->
                Button(onClick = { runCatching { uri.openUri(url) } }) { AppText("Открыть страницу входа") }
            }
            if (state.needsCode && state.phase != AgentSignIn.Phase.Done) {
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
            state.lines.takeLast(6).forEach { AppText(it, style = MaterialTheme.typography.bodySmall) }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                if (state.phase == AgentSignIn.Phase.Done) AgentSignInCheckIcon()
                TextButton(onClick = onClose) {
                    AppText(if (state.phase == AgentSignIn.Phase.Done || state.phase == AgentSignIn.Phase.Failed) "Закрыть" else "Отмена")
                }
            }
        }
    }
}
