/*
 * Fetches a machine's install plan and stores either the plan or a readable error in the shared
 * plans map under that machine's id, for Compose to observe.
 */
package com.zenmerex.app.ui.apps

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

internal suspend fun loadInstallPlan(
  plans: SnapshotStateMap<String, Part<MachineConnectors.InstallPlan>>,
  machine: MachineInfo, client: HappierClient, name: String,
  first: MachineInfo?,
  chosen: SnapshotStateMap<String, Set<String>>,
) {
  runCatching { MachineConnectors.installPlan(client, machine.id, name) }
    .onSuccess { plan ->
      plans[machine.id] = Part.Ok(plan)
      // The first machine starts with every choosable shell ticked.
      if (machine.id == first?.id) {
        // Other machines get no preselection here, and each successful load of the first machine
        // overwrites its earlier choice.
        chosen[machine.id] = plan.shells.filter { it.choosable }.map { it.id }.toSet()
      }
    }
    .onFailure { plans[machine.id] = Part.Failed(ErrorText.of(it, "План не прочитался")) }
}
