/*
 * Two composables for computer settings. The first opens a sheet that runs the shared setup wizard
 * for one machine, with its node already marked online. The second turns the client's machine flow
 * into a tappable list that starts a shell on a computer.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.term.TerminalLaunch
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.RowDivider
import com.zenmerex.app.ui.common.TextBlock
import com.zenmerex.app.ui.onboarding.ComputerSetup
import com.zenmerex.app.ui.onboarding.ComputerSetupWizard
import com.zenmerex.app.ui.onboarding.SetupWizard

/**
 * The "Prepare" bottom sheet: a titled, scrollable wrapper around the shared
 * ComputerSetupWizard for a machine whose node is online.
 */
@Composable
fun SetupWizardSheet(client: HappierClient, m: MachineInfo, onDismiss: () -> Unit) {
  AdaptiveSheet(onDismiss = onDismiss) {
    // The padding comes before verticalScroll, so it stays outside the scrolling area while long
    // wizard content scrolls inside the sheet.
    Column(
      Modifier.padding(horizontal = 16.dp).padding(bottom = 20.dp)
        .verticalScroll(rememberScrollState()),
      verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      AppText("Подготовить «${m.host}»", Modifier.padding(horizontal = 4.dp), style = MaterialTheme.typography.titleLarge)
      // The wizard is given Online and a Ready node step, so it treats the node check as already
      // passed.
      ComputerSetupWizard(
        client,
        m,
        ComputerSetup.Node.Online,
        null,
        SetupWizard.NodeStep(SetupWizard.NodeStep.State.Ready, "В сети"),
      )
    }
  }
}

/**
 * Terminal page: lists the computers; tapping an active one opens a shell on it.
 */
@Composable
fun TerminalMachinesPage(client: HappierClient, onTerminal: (TerminalLaunch) -> Unit) {
  // collectAsState recomposes the page each time client.machines emits a new list.
  val machines by client.machines.collectAsState()
  val computers = rememberSteadyMachines(machines)
  Group(
    footer =
      "Командная строка компьютера. Закрытый экран не останавливает то, что в ней запущено; " +
        "через 30 минут без вас сеанс закроется. Войти в агента — кнопка «Войти» у агента " +
        "на странице компьютера («Компьютеры»).",
  ) {
    // When the list is empty, only the placeholder is shown, because the loop below draws nothing.
    if (computers.isEmpty()) TextBlock("Компьютеров пока нет")
    // Dividers go only between rows, so three computers get two dividers.
    computers.forEachIndexed { index, info ->
      if (index > 0) RowDivider()
      // Every computer gets a row, but tapping an inactive one does nothing.
      NavRow(info.host, summary(info), Icons.Outlined.Computer) { if (info.active) onTerminal(TerminalLaunch.shell(info.id)) }
    }
  }
}
