/*
 * Drives a three-step connector install across the user's machines: pick where to install, review
 * the plan and fill its inputs, then install and report. All state lives in remembered snapshot
 * maps keyed by machine id (plans, chosen shell ids, outcomes) and one shared map of input values,
 * so coroutines that write into them trigger recomposition. Plans load in the background for
 * active machines, and installs run as one coroutine per selected machine that moves its entry
 * from Loading to Ok or Failed. A non-null preview seeds the step, plans, choices and outcomes and
 * stops plan loading entirely.
 */
package com.zenmerex.app.ui.apps

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.text.ruPlural
import com.zenmerex.app.ui.common.PillButton
import com.zenmerex.app.ui.common.ButtonKind
import com.zenmerex.app.ui.common.ButtonSize
import com.zenmerex.app.ui.common.LogSheet
import com.zenmerex.app.ui.common.clearFoot
import com.zenmerex.app.ui.settings.rememberSteadyMachines

import kotlinx.coroutines.launch

/**
 * onDone receives the host of the first installing machine, or the fallback word when there is
 * none, plus a multi-line summary with one line per shell result or per failed machine.
 */
@Composable
fun InstallFlow(
    client: HappierClient, name: String, title: String,
    first: MachineInfo?,
    preview: InstallPreview?,
    modifier: Modifier = Modifier, onDone: (host: String, summary: String) -> Unit, onClose: () -> Unit,
) {
    // Install and plan coroutines run in this scope, which is cancelled when the flow leaves
    // composition, so writes into the maps stop with it.
    val scope = rememberCoroutineScope()
    // Шаг 1 — где ставить, шаг 2 — план и вводы, шаг 3 — результат установки.
    val step = remember { mutableStateOf(if (preview != null) preview.step else 1) }
    // A missing key means the plan was never requested; Loading marks a request in flight, so the
    // effect below will not request it again.
    val plans = remember {
        mutableStateMapOf<String, Part<MachineConnectors.InstallPlan>>()
            .apply { preview?.plans?.forEach { (id, plan) -> put(id, Part.Ok(plan)) } }
    }
    // Maps a machine id to the shell ids picked for it; a missing or empty set keeps that machine
    // out of withPlan.
    val chosen = remember {
        mutableStateMapOf<String, Set<String>>().apply { preview?.chosen?.let { putAll(it) } }
    }
    // One set of input values is shared by every machine; each install gets its own copy taken at
    // launch time.
    val inputValues = remember { mutableStateMapOf<String, String>() }
    // Preview outcomes are seeded as Ok, so step 3 can show results without running any install.
    val outcomes = remember {
        mutableStateMapOf<String, Part<MachineConnectors.InstallOutcome>>()
            .apply { preview?.outcomes?.forEach { (id, o) -> put(id, Part.Ok(o)) } }
    }
    // Host and log text for the open log sheet; null keeps the sheet closed.
    val logLine = remember { mutableStateOf<Pair<String, String>?>(null) }

    // The effect is keyed on the list of active ids, so it runs again whenever a machine turns
    // active or inactive.
    val machines = rememberSteadyMachines(client.machines.collectAsState().value)
    val activeIds = machines.filter { it.active }.map { it.id }
    LaunchedEffect(activeIds) {
        // Превью уже принесло планы — не перерабатывать их.
        if (preview != null) return@LaunchedEffect
        // Планы запрашиваются только для активных машин, у которых их ещё нет.
        for (m in machines.filter { it.active && it.id !in plans }) {
            // The entry is set before the launch, so a rerun of the effect that starts before the
            // load finishes skips this machine.
            plans[m.id] = Part.Loading
            scope.launch { loadInstallPlan(plans, m, client, name, first, chosen) }
        }
    }

    // Keeps only machines whose plan loaded, in machine order, inactive ones included.
    val pairs = machines.mapNotNull { m -> (plans[m.id] as? Part.Ok)?.value?.let { m to it } }
    val withPlan = pairs.filter { (m, _) -> m.active && chosen[m.id].orEmpty().isNotEmpty() }
    // Counts shells, not machines: two machines with 2 and 1 chosen shells give 3.
    val selectedCount = withPlan.sumOf { (m, _) -> chosen[m.id].orEmpty().size }
    // Installs still in flight; while above zero, Done is disabled and Retry is hidden.
    val loading = withPlan.count { (m, _) -> outcomes[m.id] is Part.Loading }

    // Середина прокручивается, кнопки внизу остаются на месте.
    Column(modifier = modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
        .statusBarsPadding()) {
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())
            .align(Alignment.CenterHorizontally).widthIn(max = 720.dp).fillMaxWidth()
                .padding(horizontal = 16.dp).padding(bottom = 16.dp)) {
            when (step.value) {
                1 -> {
                    Where(title, machines, plans, chosen, onClose)
                }
                2 -> {
                    // The plan shown is the first loaded one in machine order, whether or not that
                    // machine is selected.
                    val plan = pairs.firstOrNull()?.second
                    Plan(withPlan, chosen, inputValues, plan) { step.value = 1 }
                }
                else -> {
                    Result(title, withPlan, chosen, outcomes, onClose) { host, text -> logLine.value = host to text }
                }
            }
        }

        Box(Modifier.align(Alignment.CenterHorizontally).widthIn(max = 720.dp).fillMaxWidth()
            .padding(horizontal = 16.dp).clearFoot(12.dp)) { when (step.value) {
                1 -> {
                    val n = selectedCount
                    PillButton(label = "Дальше · $n ${n.ruPlural("установка", "установки", "установок")}",
                        onClick = { step.value = 2 }, modifier = Modifier.fillMaxWidth(),
                        size = ButtonSize.Large, enabled = n > 0)
                }
                2 -> {
                    // Обязательные вводы должны быть заполнены или иметь значение по умолчанию.
                    val plan = pairs.firstOrNull()?.second
                    // With an input that is required, has no default and has a blank value, all()
                    // is false and the button stays disabled. An input with a default passes even
                    // when left empty.
                    val ready = (plan?.inputs ?: emptyList<MachineConnectors.InstallInput>())
                        .all { !it.required || !inputValues[it.name].isNullOrBlank() || it.default != null }
                    // Machines are counted here, while step 1 counts shells.
                    val n = withPlan.size
                    PillButton(label = "Установить на $n " +
                        n.ruPlural("компьютер", "компьютера", "компьютеров"),
                        onClick = {
                            step.value = 3
                            withPlan.forEach { (m, p) ->
                                outcomes[m.id] = Part.Loading
                                // Each coroutine writes only its own machine's key, so parallel
                                // installs do not overwrite each other's outcome.
                                scope.launch {
                                    val use = chosen[m.id].orEmpty()
                                    val repeat = m.id in (preview?.outcomes ?: emptyMap<String, Any>())
                                    try {
                                        // inputValues.toMap() freezes the inputs as they were when
                                        // the button was pressed.
                                        outcomes[m.id] = Part.Ok(MachineConnectors.install(
                                            client, m.id, name, use.toList(), inputValues.toMap()))
                                    } catch (e: Exception) {
                                        // Any exception turns into a Failed entry holding readable
                                        // text, so one machine's error does not stop the others.
                                        outcomes[m.id] = Part.Failed(ErrorText.of(e))
                                    }
                                }
                            }
                        }, modifier = Modifier.fillMaxWidth(), size = ButtonSize.Large,
                        enabled = ready && n > 0)
                }
                else -> {
                    // Для каждой машины — оболочки, которые не встали.
                    val failed = withPlan.mapNotNull { (m, _) ->
                        when (val o = outcomes[m.id]) {
                            is Part.Failed -> m to chosen[m.id].orEmpty()
                            is Part.Ok -> o.value.results.filter { !it.ok }.map { it.shell }
                                .toSet().takeIf { it.isNotEmpty() }?.let { m to it }
                            else -> null
                        }
                    }
                    // With Retry hidden, Done takes the whole row through its weight.
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top) {
                        // Example: results with shell a ok and b failed give {b} for that machine,
                        // so Retry shows once nothing is loading.
                        if (loading == 0 && failed.isNotEmpty()) {
                            PillButton(label = "Повторить", kind = ButtonKind.Secondary,
                                onClick = {
                                    failed.forEach { (m, failedShells) ->
                                        outcomes[m.id] = Part.Loading
                                        // Only the failed shells are sent again. A machine whose
                                        // whole call failed resends every chosen shell, and its
                                        // outcome is replaced by the new one.
                                        scope.launch {
                                            try {
                                                outcomes[m.id] = Part.Ok(MachineConnectors.install(
                                                    client, m.id, name, failedShells.toList(), inputValues.toMap()))
                                            } catch (e: Exception) {
                                                outcomes[m.id] = Part.Failed(ErrorText.of(e))
                                            }
                                        }
                                    }
                                }, modifier = Modifier.weight(1f), size = ButtonSize.Large)
                        }
                        // Each Ok result becomes a line such as "Bash — готово: уже стоял", using
                        // the plan's shell title or else the raw shell id. An error text takes the
                        // place of the already-installed or recorded note.
                        PillButton(label = "Готово",
                            onClick = { onDone(withPlan.firstOrNull()?.first?.host ?: "компьютере",
                                withPlan.flatMap { (m, p) -> when (val o = outcomes[m.id]) {
                                    is Part.Ok -> o.value.results.map { r -> "${p.shells.firstOrNull { it.id == r.shell }?.title ?: r.shell} — ${if (r.ok) "готово" else "сбой"}: ${r.error ?: if (r.already) "уже стоял" else "записан"}" }
                                    is Part.Failed -> listOf("${m.host}: ${o.message}")
                                    else -> listOf("${m.host}: не дошла очередь")
                                } }.joinToString("\n")) },
                            modifier = Modifier.weight(1f), size = ButtonSize.Large, enabled = loading == 0)
                    }
                }
            } }
    }

    // The sheet draws over the flow while logLine is set; dismissing it clears the value.
    logLine.value?.let { (host, text) ->
        LogSheet(title = "Журнал установки · $host", text = text, onDismiss = { logLine.value = null },
            note = "Значения ключей в журнал не пишутся.")
    }
}
