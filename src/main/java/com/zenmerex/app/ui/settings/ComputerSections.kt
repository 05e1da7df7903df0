/*
 * Builds the sections of a computer's settings page: console links, the ZenmeRex service section,
 * the modules and statistics rows, the agent CLI list, plus a palette card. Actions that need the
 * computer on line are hidden when MachineInfo.active is false. MachineAgents keeps per-machine
 * state keyed by machine.id and detects agents in an effect. That effect runs again when the id,
 * the caller's refreshKey or its own counter changes. The counter is bumped after each install or
 * update, so the list is re-detected once the action ends.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.MedicalServices
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.AgentTools
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.term.TerminalLaunch
import com.zenmerex.app.core.update.NodeModules
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.ItemRow
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.PillButton
import com.zenmerex.app.ui.common.quietStyle
import com.zenmerex.app.ui.theme.AppTokens
import kotlinx.coroutines.launch

/** A computer's console: its command window, its subscriptions and its agents' sessions. */
@Composable
fun ComputerConsole(
    info: MachineInfo,
    onTerminal: (TerminalLaunch) -> Unit,
    onSubscriptions: () -> Unit,
    onOpenSessions: () -> Unit,
) {
    Group("Консоль") {
        // The command window needs the computer on line.
        if (info.active) NavRow("Окно команд", icon = Icons.Outlined.Terminal, hue = Hue.Grey) { onTerminal(TerminalLaunch.shell(info.id)) }
        // Subscriptions and sessions are offered whether or not the computer is on line.
        NavRow("Подписки и лимиты", icon = Icons.Outlined.Speed, hue = Hue.Amber, onClick = onSubscriptions)
        NavRow("Сессии агентов", icon = Icons.Outlined.Forum, hue = Hue.Violet, onClick = onOpenSessions)
    }
}

/**
 * The ZenmeRex service on the computer: check again ([onRecheck] asks the node, [onRefresh]
 * reloads the page's channel and modules), set up, check and repair, restart.
 */
@Composable
fun NodeServiceSection(
    client: HappierClient,
    info: MachineInfo,
    modules: NodeModules.Status.Ok?,
    onRecheck: () -> Unit,
    onRefresh: () -> Unit,
    onSetup: () -> Unit,
    onDoctor: () -> Unit,
    onRestart: () -> Unit,
) {
    Group("Служба ZenmeRex") {
        // The version prefers the modules' nodeVersion, then info.cliVersion, then «неизвестна».
        // For example, with modules null and cliVersion "1.4" the row shows "1.4".
        ItemRow(
            title = "Версия",
            subtitle = modules?.nodeVersion ?: info.cliVersion ?: "неизвестна",
            icon = Icons.Outlined.SmartToy,
            hue = if (info.active) Hue.Green else Hue.Grey,
        )
        // Setup and repair need the computer on line; «Проверить снова» and restart below are
        // always shown.
        if (info.active) {
            NavRow("Подготовить компьютер", "Агенты и распознавание речи — по шагам", Icons.Outlined.Checklist, hue = Hue.Blue, onClick = onSetup)
            NavRow("Проверить и починить", "Место, права, прокси, сертификаты", Icons.Outlined.MedicalServices, hue = Hue.Green, onClick = onDoctor)
        }
        // One tap runs both callbacks, onRecheck first and then onRefresh.
        ActionRow("Проверить снова", Icons.Outlined.Refresh) { onRecheck(); onRefresh() }
        // The row only calls onRestart and does no restart itself.
        ActionRow("Перезапустить ZenmeRex", Icons.Outlined.RestartAlt, destructive = true, onClick = onRestart)
    }
}

/** The rows to the computer's modules (voice, recognition, memory search) and its statistics. */
@Composable
fun ComputerModulesRow(
    info: MachineInfo,
    modules: NodeModules.Status.Ok?,
    onModules: () -> Unit,
    onStats: () -> Unit,
) {
    // When modules is null the list is empty, but value stays null rather than "0 из 0", so an
    // unknown status is not shown as zero. With three modules, two of which have an
    // installedVersion, value is "2 из 3".
    val list = modules?.modules.orEmpty()
    val installed = list.count { it.installedVersion != null }
    Group {
        NavRow(
            "Модули",
            subtitle = NodeModules.unavailableOn(info.platform),
            icon = Icons.Outlined.GraphicEq,
            value = if (modules == null) null else "$installed из ${list.size}",
            hue = Hue.Violet,
            onClick = onModules,
        )
        NavRow("Статистика", icon = Icons.Outlined.BarChart, hue = Hue.Blue, onClick = onStats)
    }
}

/**
 * The agent CLIs on a computer: which are found, their versions and sign-in; install, update and
 * sign in through the computer's command window. [refreshKey] asks for a new check; [onInitNeeded]
 * is told after an install or update went through.
 */
@Composable
fun MachineAgents(
    client: HappierClient?,
    machine: MachineInfo,
    onOpenTerminal: (TerminalLaunch) -> Unit,
    refreshKey: Int = 0,
    onInitNeeded: () -> Unit = {},
) {
    // With no client nothing is drawn, and no state or effect is set up.
    if (client == null) return
    val scope = rememberCoroutineScope()
    // Keying the counter, results, busy tool and message by machine.id resets them all when
    // another computer is shown.
    val again = remember(machine.id) { mutableIntStateOf(0) }
    var found by remember(machine.id) { mutableStateOf<Map<String, AgentTools.Found>?>(null) }
    var busy by remember(machine.id) { mutableStateOf<String?>(null) }
    var said by remember(machine.id) { mutableStateOf<Pair<String, Boolean>?>(null) }
    // A change in any key cancels the running detection and starts a new one. refreshKey comes
    // from the parent, and again comes from this section's own actions.
    LaunchedEffect(machine.id, refreshKey, again.intValue) {
        found = detectAgents(client, machine, compact = false)
    }
    Group("Агенты") {
        val seen = found
        // Until detection finishes, the loop below draws no tool rows, because seen is null.
        if (seen == null) NoticeRow("Проверяю агентов на компьютере…", loading = true)
        for (tool in AgentTools.all) {
            // Tools missing from the detected map are skipped rather than shown as not installed.
            val f = seen?.get(tool.id) ?: continue
            val status = when {
                // For a found tool with version "1.2" and sign-in text "mail", the status is "1.2
                // · вход: mail". If both are null, the status is empty.
                !f.available -> "не установлен"
                else -> listOfNotNull(f.version, AgentTools.signInText(f)?.let { "вход: $it" }).joinToString(" · ")
            }
            ItemRow(
                title = tool.title,
                subtitle = status,
                trailing = {
                    val action: Pair<String, suspend () -> AgentTools.Updated>? = when {
                        // Install is offered only when the tool is not found, and update only when
                        // it is found with updateAvailable; otherwise there is no action button.
                        !f.available -> "Установить" to { AgentTools.install(client, machine.id, tool, found = f) }
                        f.updateAvailable -> "Обновить" to { AgentTools.update(client, machine.id, tool, found = f) }
                        else -> null
                    }
                    val signIn = TerminalLaunch.signIn(machine.id, tool.id, tool.title, machine.isWindows)
                        .takeIf { f.available && f.loggedIn == false }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The sign-in button needs the tool found and loggedIn exactly false; a
                        // null loggedIn shows no button.
                        if (signIn != null) PillButton("Войти", { onOpenTerminal(signIn) })
                        // While any tool's action runs, busy is set and every action button in the
                        // list is disabled.
                        if (action != null) PillButton(action.first, {
                            busy = tool.id
                            scope.launch {
                                // An ok result joins its message and version; a failed one keeps
                                // only its message, flagged as an error. A thrown exception
                                // becomes an error text with a fallback.
                                said = runCatching { action.second() }.fold(
                                    { r -> (if (r.ok) listOfNotNull(r.message, r.version).joinToString(" · ") else r.message) to !r.ok },
                                    { e -> ErrorText.of(e, "Компьютер не ответил") to true },
                                )
                                busy = null
                                // Detection re-runs after success or failure alike, but
                                // onInitNeeded is called only after a success.
                                again.intValue++
                                if (said?.second == false) onInitNeeded()
                            }
                        }, enabled = busy == null)
                    }
                },
            )
        }
    }
    // The last result stays visible below the group until another action replaces it.
    said?.let { (text, failed) -> Notice(text, isError = failed) }
}

/** A palette's card: its name on its own background with its accent and text colours; the chosen one is outlined. */
@Composable
fun PaletteCard(name: String, colors: AppTokens, active: Boolean, editable: Boolean, onClick: () -> Unit) {
    // Only the chosen palette gets the 2 dp primary-colour border.
    val outline = if (active) Modifier.border(2.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(16.dp)) else Modifier
    CardSurface(modifier = Modifier.fillMaxWidth().padding(top = 8.dp).then(outline), onClick = onClick) {
        Column(Modifier.padding(14.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Four 22 dp dots show the palette's background, card, accent and text colours in
                // that order.
                ColorDot(colors.bg, 22)
                ColorDot(colors.card1, 22)
                ColorDot(colors.accent, 22)
                ColorDot(colors.text, 22)
                // The tick follows the dots only on the chosen card.
                if (active) ReadyTick()
            }
            AppText(name, Modifier.padding(top = 8.dp))
            // Palettes that are not editable carry a note that they follow the system.
            if (!editable) AppText("меняется вместе с системой", style = quietStyle())
        }
    }
}
