/*
 * Runs the setup wizard for this computer. ComputerSetupLive finds the local machine in the
 * client's machine list and passes it to ComputerSetupWizard. The wizard builds one row per
 * SetupWizard.Item from the stored plan, detected agents, agent install jobs and speech module
 * status. Effects copy the shared "this-computer" plan onto the machine, re-detect agents, poll
 * while a sign-in is pending, and start installs once the plan is started and the machine is
 * online. User actions edit the plan through client.setupPlans or call install, and everything is
 * shown by SetupWizardView plus the sign-in and voice sheets.
 */
package com.zenmerex.app.ui.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.setup.SetupPlans
import com.zenmerex.app.core.sync.AgentInstall
import com.zenmerex.app.core.sync.AgentTools
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.term.TerminalLaunch
import com.zenmerex.app.core.update.NodeModules
import com.zenmerex.app.ui.settings.MachineModules
import com.zenmerex.app.ui.settings.currentMachineId
import com.zenmerex.app.ui.settings.isWindows
import com.zenmerex.app.ui.settings.rememberMachineDoctor
import com.zenmerex.app.ui.settings.rememberMachineModules
import com.zenmerex.app.ui.settings.rememberMyVoice
import com.zenmerex.app.ui.settings.rememberNow
import com.zenmerex.app.ui.settings.MyVoiceSheet
import com.zenmerex.app.ui.term.MachineSignInSheet
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * This recomposes on each emission of client.machines. When no machine matches, the wizard gets m
 * = null and the node state from ComputerSetup.node(installed, null). The completion flag is
 * written into ComputerSetup.complete.value.
 */
@Composable
fun ComputerSetupLive(
    client: HappierClient,
    localHost: String?,
    installed: Boolean,
    nodeError: String?,
    installNode: (() -> Unit)? = null,
    readLog: ((String) -> String)? = null,
    phone: (@Composable ((String) -> Unit) -> Unit)? = null,
    nodeStep: SetupWizard.NodeStep,
) {
    val machines by client.machines.collectAsState()
    // The id is looked up back in the same map, so an id with no entry there also yields null.
    val mine = currentMachineId(machines.values, localHost, true)?.let { machines[it] }
    val node = ComputerSetup.node(installed, mine)
    ComputerSetupWizard(
        client = client,
        m = mine,
        node = node,
        nodeError = nodeError,
        nodeStep = nodeStep,
        installNode = installNode,
        readLog = readLog,
        phone = phone,
        onComplete = { ComputerSetup.complete.value = it },
    )
}

@Composable
fun ComputerSetupWizard(
    client: HappierClient,
    m: MachineInfo?,
    node: ComputerSetup.Node,
    nodeError: String?,
    nodeStep: SetupWizard.NodeStep,
    installNode: (() -> Unit)? = null,
    readLog: ((String) -> String)? = null,
    phone: (@Composable ((String) -> Unit) -> Unit)? = null,
    onComplete: (Boolean) -> Unit = {},
) {
    // Both the Online node state and a known machine are needed. Every effect that talks to the
    // machine returns early when this is false.
    val online = node == ComputerSetup.Node.Online && m != null
    // Before the machine is known, choices are stored under the shared key, so they are not lost
    // once it appears.
    val plansKey = m?.id ?: "this-computer"
    val plans by client.setupPlans.plans.collectAsState()

    // Copy the plan made before the machine was known over to the machine.
    LaunchedEffect(m?.id) {
        // It reads plans.value directly and copies only when the machine has no plan yet, so an
        // existing machine plan is never overwritten.
        val shared = client.setupPlans.plans.value["this-computer"]
        if (m != null && shared != null &&
            client.setupPlans.plans.value[m.id] == null
        ) client.setupPlans.update(m.id) { shared }
    }
    // The machine plan wins, then the shared plan, then an empty Plan(), so the shared plan shows
    // until the copy lands.
    val plan = plans[plansKey] ?: plans["this-computer"] ?: SetupPlans.Plan()

    val agentJobs by client.agentInstalls.jobs.collectAsState()
    // Keyed on the machine id, so switching machines drops the previous machine's detections.
    val detectedAgents = remember(m?.id) { mutableStateMapOf<String, AgentTools.Found>() }
    var signIn by remember { mutableStateOf<TerminalLaunch?>(null) }
    var signInCheck by remember { mutableIntStateOf(0) }
    // This counts finished jobs for this machine. For example, when one of two running jobs ends
    // the count goes from 0 to 1, and the detection effect below reruns.
    val jobsFinished = agentJobs.values.count { it.key.machineId == m?.id && !it.running }

    // Detection reruns on a machine change, an online change, a closed sign-in sheet (signInCheck)
    // or a finished job.
    LaunchedEffect(m?.id, online, signInCheck, jobsFinished) {
        val target = m ?: return@LaunchedEffect
        if (!online) return@LaunchedEffect
        val found = try {
            AgentTools.detect(client, target.id, true, SetupWizard.AGENTS.map { it.id })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        // putAll merges, so an agent missing from a new result keeps its older entry.
        if (found != null) detectedAgents.putAll(found)
    }
    // The module status uses the machine's own active flag rather than the wizard's online flag.
    val speechModules = if (m != null) rememberMachineModules(client, m.id, online = m.active) else null

    // Agent items use detection plus their install job. Other items use the speech module status
    // and the machine platform.
    val rows = SetupWizard.Item.entries.associateWith { item ->
        if (item.agent) {
            SetupWizard.agentRow(
                item, online, detectedAgents[item.id], job(m, agentJobs, item), plan,
            )
        } else {
            SetupWizard.speechRow(online, speechModules?.status, plan, m?.platform, item)
        }
    }

    val selectionDone = SetupWizard.complete(online, rows, phoneStep = phone != null, plan = plan)
    // onComplete also fires on the first composition with the initial value.
    LaunchedEffect(selectionDone) { onComplete(selectionDone) }

    val needsCheck = rows.values.any { it is SetupWizard.Row.SignIn }
    // The loop is cancelled whenever no row needs sign-in, the machine changes or it goes offline,
    // because those are keys. The first check comes after 15 seconds.
    LaunchedEffect(needsCheck, m?.id, online) {
        val target = m ?: return@LaunchedEffect
        if (!needsCheck || !online) return@LaunchedEffect
        while (true) {
            delay(15_000)
            val found = try {
                AgentTools.detect(client, target.id, true, SetupWizard.AGENTS.map { it.id })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            if (found != null) detectedAgents.putAll(found)
        }
    }

    // Start installs for the next chosen items, asking again for an item at most every 30 seconds.
    val asked = remember { mutableStateMapOf<SetupWizard.Item, Long>() }
    // The list stays empty until the plan is started and the machine is online.
    val toInstall = if (plan.started && online) SetupWizard.next(rows) else emptyList()
    LaunchedEffect(toInstall) {
        val now = System.currentTimeMillis()
        for (item in toInstall) {
            // If an item was asked at t=0 and the list changes at t=10 s, 10_000 is not over
            // 30_000, so it is skipped. At t=31 s it is asked again. An item never asked compares
            // against 0 and always goes through.
            if (now - (asked[item] ?: 0L) > 30_000) {
                asked[item] = now
                install(m, client, detectedAgents, speechModules, item, AgentInstall.Intent.Install)
            }
        }
    }

    val anyRunning = rows.values.any { it is SetupWizard.Row.Going }
    val tickMs = rememberNow(anyRunning)

    var openSample by remember { mutableStateOf(false) }
    // Speech counts as installed only for Ready or Newer rows. Only then, and only while online,
    // is a machine id passed to rememberMyVoice.
    val speechInstalled = rows[SetupWizard.Item.Speech].let { it is SetupWizard.Row.Ready || it is SetupWizard.Row.Newer }
    val voice = rememberMyVoice(client, openSample to speechInstalled, machine = m?.id?.takeIf { speechInstalled && online }, false)
    // The voices module is found only when the module status is Ok.
    val voicesModule = (speechModules?.status as? NodeModules.Status.Ok)?.modules?.firstOrNull { it.id == "voices" }
    val machineDoctor = rememberMachineDoctor(client, m?.id, online)

    // voiceRecorded is true when the voice is ready with a sample and false when it is ready
    // without one. Otherwise it is false when the voices module is offered and supported but not
    // installed, and null in all other cases.
    val actions = WizardActions(
        toggle = { item, on ->
            client.setupPlans.update(plansKey) { p ->
                p.copy(chosen = if (on) p.chosen + item.id else p.chosen - item.id)
            }
        },
        start = {
            client.setupPlans.update(plansKey) { it.copy(started = true) }
            if (node == ComputerSetup.Node.Missing) installNode?.invoke()
        },
        update = { item ->
            install(m, client, detectedAgents, speechModules, item, AgentInstall.Intent.Update)
        },
        signIn = { item ->
            val target = m
            if (target != null) {
                // A null launch opens nothing. A non-null launch opens MachineSignInSheet below.
                TerminalLaunch.signIn(target.id, item.id, item.title, target.isWindows)?.let { signIn = it }
            }
        },
        reinstall = { item ->
            install(m, client, detectedAgents, speechModules, item, AgentInstall.Intent.Reinstall)
        },
        retry = { item ->
            client.setupPlans.update(plansKey) { it.copy(skipped = it.skipped - item.id) }
            val intent = job(m, agentJobs, item)?.intent ?: AgentInstall.Intent.Install
            install(m, client, detectedAgents, speechModules, item, intent)
        },
        skip = { item ->
            client.setupPlans.update(plansKey) { it.copy(skipped = it.skipped + item.id) }
        },
        unskip = { item ->
            client.setupPlans.update(plansKey) {
                // Unskipping also re-chooses the item, so it becomes eligible for installs again.
                it.copy(chosen = it.chosen + item.id, skipped = it.skipped - item.id)
            }
        },
        voiceRecorded = voice.status?.takeIf { it.ready }?.let { it.sample != null }
            ?: if (voicesModule != null && voicesModule.inChannel && voicesModule.supported && !voicesModule.installed) false else null,
        recordVoice = { openSample = true },
    )

    // Prefer the full log file over the captured output lines.
    val readOutput: (SetupWizard.Item) -> String = { item ->
        val j = job(m, agentJobs, item)
        val lines = j?.result?.lines?.takeIf { it.isNotEmpty() } ?: j?.progress?.lines ?: emptyList()
        j?.result?.logPath?.let { path ->
            readLog?.let { read ->
                try {
                    // If reading fails, or there is no reader or log path, the fallback uses
                    // result lines when non-empty, otherwise progress lines.
                    read(path)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
            }
        } ?: lines.joinToString("\n")
    }

    // Doctor state is shown only while online, but the recheck callback is always passed.
    SetupWizardView(
        node = node,
        nodeError = nodeError,
        nodeStep = nodeStep,
        rows = rows,
        plan = plan,
        now = tickMs,
        actions = actions,
        logOf = readOutput,
        phone = phone,
        doctor = if (online) machineDoctor.state else null,
        onDoctorRecheck = machineDoctor.recheck,
    )

    // Closing bumps signInCheck, which reruns detection so a finished sign-in shows up in the
    // rows.
    signIn?.let { launch ->
        MachineSignInSheet(client = client, launch = launch, onClose = {
            signIn = null
            signInCheck++
        })
    }
    if (openSample) {
        MyVoiceSheet(
            client = client,
            prefs = null,
            voice = voice,
            onDismiss = { openSample = false },
        )
    }
}

/**
 * first throws if no AgentTools entry has the item's id. install calls this only for agent items.
 */
private fun installTool(item: SetupWizard.Item) = AgentTools.all.first { it.id == item.id }

/** Starts an agent install through the client's tracker, or installs the matching node module. */
private fun install(
    m: MachineInfo?,
    client: HappierClient,
    detectedAgents: SnapshotStateMap<String, AgentTools.Found>,
    modules: MachineModules?,
    item: SetupWizard.Item,
    intent: AgentInstall.Intent,
) {
    // Without a machine nothing happens. Non-agent items install only when the module status is Ok
    // and a module with the item's id exists.
    val target = m ?: return
    if (item.agent) {
        client.agentInstalls.start(target.id, installTool(item), intent, detectedAgents[item.id])
    } else {
        (modules?.status as? NodeModules.Status.Ok)?.modules?.firstOrNull { it.id == item.id }
            ?.let { modules?.install(it) }
    }
}

/**
 * Jobs are keyed by machine id and item id. The result is null without a machine or a matching
 * job.
 */
private fun job(
    m: MachineInfo?,
    jobs: Map<com.zenmerex.app.core.sync.AgentInstalls.Key, com.zenmerex.app.core.sync.AgentInstalls.Job>,
    item: SetupWizard.Item,
) = m?.let { jobs[com.zenmerex.app.core.sync.AgentInstalls.Key(it.id, item.id)] }
