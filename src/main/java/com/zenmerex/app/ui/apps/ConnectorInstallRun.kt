/*
 * Runs a connector install on several machines and draws a screen header. startInstall sets the
 * wizard step to 3 and passes each machine with its selected shells to runInstall; retryInstall
 * passes its targets straight through. runInstall writes into the shared outcomes map keyed by
 * machine id: first Loading, then a merged success or a Failed part from one coroutine per
 * machine. finishInstall reads that map to build what it hands to onDone. Head lays out an
 * optional back button, the title, an optional close button and an optional line of text below
 * them.
 */
package com.zenmerex.app.ui.apps

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.CircleButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.snapshots.SnapshotStateMap

private fun runInstall(
    preview: InstallPreview?,
    outcomes: SnapshotStateMap<String, Part<MachineConnectors.InstallOutcome>>,
    scope: CoroutineScope,
    client: HappierClient,
    name: String,
    values: SnapshotStateMap<String, String>,
    targets: List<Pair<MachineInfo, Set<String>>>,
) {
    // A non-null preview stops the whole run, so no machine is marked Loading and nothing is
    // launched.
    if (preview != null) return
    for ((m, shells) in targets) {
        // The last successful outcome is kept before Loading overwrites it; a Loading, Failed or
        // missing entry gives null, and then the fresh result is stored unchanged.
        val before = (outcomes[m.id] as? Part.Ok)?.value
        outcomes[m.id] = Part.Loading
        scope.launch {
            // On success with an earlier outcome, results merge per shell: if the earlier run had
            // shells a and b and this run covered only b, the result holds the old a and the new
            // b. Status falls back to the earlier value when the fresh one is null, and the logs
            // are concatenated in order.
            outcomes[m.id] = runCatching {
                MachineConnectors.install(client, m.id, name, shells.toList(), values.toMap())
            }.fold(
                onSuccess = { fresh ->
                    // Keep earlier shell results that this run did not touch, and append the new log.
                    val merged = if (before == null) fresh else fresh.copy(
                        results = before.results.filter { old -> fresh.results.none { it.shell == old.shell } } +
                            fresh.results,
                        status = fresh.status ?: before.status,
                        log = before.log + fresh.log,
                    )
                    Part.Ok(merged)
                },
                onFailure = { Part.Failed(ErrorText.of(it, "Не получилось")) },
            )
        }
    }
}

private fun startInstall(
    targets: List<Pair<MachineInfo, *>>,
    step: MutableState<Int>,
    selected: SnapshotStateMap<String, Set<String>>,
    preview: InstallPreview?,
    outcomes: SnapshotStateMap<String, Part<MachineConnectors.InstallOutcome>>,
    scope: CoroutineScope,
    client: HappierClient,
    name: String,
    values: SnapshotStateMap<String, String>,
) {
    // The step changes before runInstall is called, so the screen moves to step 3 even when
    // preview blocks the run.
    step.value = 3
    // A machine with no entry in selected is still installed, with an empty shell list.
    runInstall(
        preview, outcomes, scope, client, name, values,
        targets.map { (m, _) -> m to (selected[m.id] ?: emptySet()) },
    )
}

private fun retryInstall(
    targets: List<Pair<MachineInfo, Set<String>>>,
    preview: InstallPreview?,
    outcomes: SnapshotStateMap<String, Part<MachineConnectors.InstallOutcome>>,
    scope: CoroutineScope,
    client: HappierClient,
    name: String,
    values: SnapshotStateMap<String, String>,
) {
    // The step is left unchanged, and the merge in runInstall keeps results for shells that this
    // retry does not cover.
    runInstall(preview, outcomes, scope, client, name, values, targets)
}

/** Reports the first machine with at least one successful shell, together with its outcome key. */
private fun finishInstall(
    targets: List<Pair<MachineInfo, *>>,
    onDone: (String?, String?) -> Unit,
    outcomes: SnapshotStateMap<String, Part<MachineConnectors.InstallOutcome>>,
) {
    // Entries that are Loading, Failed or missing are skipped, and the machines are checked in
    // target order.
    val hit = targets.firstNotNullOfOrNull { (m, _) ->
        (outcomes[m.id] as? Part.Ok)?.value
            ?.takeIf { outcome -> outcome.results.any { it.ok } }
            ?.let { m.id to it.key }
    }
    // When no machine qualifies, onDone receives null for both arguments.
    onDone(hit?.first, hit?.second)
}

/**
 * The title takes the leftover width through weight, so the close button stays at the right edge
 * whether or not a back button is shown.
 */
@Composable
internal fun Head(
    title: String,
    line: String?,
    onBack: (() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) {
            CircleButton(Icons.AutoMirrored.Outlined.ArrowBack, "Назад", onBack)
            Spacer(Modifier.size(12.dp))
        }
        AppText(
            title,
            Modifier.weight(1f),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
        )
        if (onClose != null) CircleButton(Icons.Outlined.Close, "Закрыть", onClose)
    }
    // The line is emitted after the Row, outside it, so where it is placed depends on the layout
    // that calls Head.
    if (line != null) {
        AppText(
            line,
            Modifier.padding(top = 10.dp, bottom = 12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
