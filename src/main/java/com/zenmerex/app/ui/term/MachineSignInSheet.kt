package com.zenmerex.app.ui.term

import androidx.compose.runtime.Composable
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.term.TerminalLaunch
import com.zenmerex.app.ui.common.AdaptiveSheet

/**
 * Signs an agent's CLI in on the computer of [launch]: [AgentSignInPage] for its agent, in a sheet
 * that [onClose] takes away (the page's session is cancelled with it).
 */
@Composable
fun MachineSignInSheet(client: HappierClient, launch: TerminalLaunch, onClose: () -> Unit) {
    AdaptiveSheet(onDismiss = onClose) {
        AgentSignInPage(client, launch.machineId, launch.signInAgent ?: launch.key, launch.title.removePrefix("Вход в "), onBack = onClose)
    }
}
