/*
 * Builds the assistants layer of the plans screen and supplies Compose helpers that match plan
 * items to assistant or scheduled-work entries through composition locals and draw their marks.
 * rememberAssistantsLayer reads sessions and account settings from the client. While active, it
 * polls automations and refreshes each assistant session's scheduled items. It gathers those items
 * into one map per session and passes everything to AssistantPlans.build and SchedulePlans.build
 * over a shared time window. The results are memoized and packed into one AssistantsLayer, whose
 * refresh callback bumps a tick that restarts polling at once.
 */
package com.zenmerex.app.ui.plans

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.WorkOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.assistants.AssistantSleepTime
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.ScheduledItem
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.plans.AssistantPlans
import com.zenmerex.app.core.plans.PlanDays
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.plans.SchedulePlans
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.assistants.AssistantAvatar
import com.zenmerex.app.ui.common.SegmentedControl
import com.zenmerex.app.ui.sessions.AgentAvatar

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf

/**
 * The default is an empty map, so assistantEntryOf returns null for every item unless an ancestor
 * provides entries keyed by plan item id.
 */
val LocalAssistantEntries = compositionLocalOf<Map<String, AssistantPlans.Entry>> { emptyMap() }

val LocalWorkEntries = compositionLocalOf<Map<String, SchedulePlans.Entry>> { emptyMap() }

/**
 * Looks up by id alone, without the AssistantPlans.isAssistants check that assistantEntryOf
 * applies.
 */
@Composable
fun workEntryOf(item: PlanItem): SchedulePlans.Entry? = LocalWorkEntries.current[item.id]

/**
 * True when either local holds an entry for the item.
 */
@Composable
fun isSchedulePlan(item: PlanItem): Boolean =
    assistantEntryOf(item) != null || workEntryOf(item) != null

@Composable
fun WorkMark(e: SchedulePlans.Entry, size: Dp) {
    // A known agent kind gets its avatar; otherwise a work icon of the same size is drawn in the
    // assistant tint.
    val kind = AgentKind.of(e.automation.agent)
    if (kind != null) AgentAvatar(kind, size)
    else Icon(
        Icons.Outlined.WorkOutline,
        contentDescription = null,
        modifier = Modifier.size(size),
        tint = assistantInk(),
    )
}

/**
 * Requires both that the item passes AssistantPlans.isAssistants and that its id is present in the
 * provided map.
 */
@Composable
fun assistantEntryOf(item: PlanItem): AssistantPlans.Entry? =
    if (AssistantPlans.isAssistants(item)) LocalAssistantEntries.current[item.id] else null

@Composable
fun AssistantMark(e: AssistantPlans.Entry, size: Dp, modifier: Modifier = Modifier) {
    AssistantAvatar(e.assistant.name, e.assistant.avatar, size, modifier)
}

/**
 * The suffix is added only when waitsFor is set, e.g. name "Nova" waiting for "Report" gives "Nova
 * · ↷ после «Report»".
 */
fun assistantLine(e: AssistantPlans.Entry): String =
    e.assistant.name + (e.waitsFor?.let { " · ↷ после «$it»" } ?: "")

@Composable fun assistantInk(): Color = MaterialTheme.colorScheme.onSurfaceVariant

@Composable
fun LayerSwitch(
    layer: AssistantPlans.Layer,
    modifier: Modifier = Modifier,
    onLayer: (AssistantPlans.Layer) -> Unit,
) {
    // Offers every Layer entry in declaration order, labelled by its title.
    SegmentedControl(
        options = AssistantPlans.Layer.entries.map { it to it.title },
        selected = layer, onSelect = onLayer,
        modifier = modifier.testTag("plans-layers"),
        height = 44.dp,
    )
}

@Composable
fun rememberAssistantsLayer(
    client: HappierClient,
    active: Boolean,
    personal: List<PlanItem>,
    now: Long,
    zone: ZoneId,
    around: LocalDate,
): AssistantsLayer {
    val sessions by client.sessions.collectAsState()
    val accountSettings by client.accountSettings.collectAsState()
    // Rebuilt only when sessions or account settings change.
    val assistants = remember(sessions, accountSettings) {
        Assistants.list(sessions.values, accountSettings)
    }
    // List equality is structural, so the effect and held flow below restart only when the set or
    // order of ids changes, not on every recomposition.
    val assistantSessions = assistants.map { it.session.id }
    // Null means automations have not loaded yet; the layer reports this through auto != null.
    var auto by remember { mutableStateOf<List<HappierClient.Automation>?>(null) }
    // Bumped by the layer's refresh callback; as an effect key, each bump cancels the running loop
    // and polls again immediately.
    var autoTick by remember { mutableIntStateOf(0) }
    var loadErr by remember { mutableStateOf<String?>(null) }
    // Poll automations and refresh scheduled items every two minutes while active.
    LaunchedEffect(active, autoTick, assistantSessions) {
        // Turning active off cancels the running loop, and this check keeps a new one from
        // starting.
        if (!active) return@LaunchedEffect
        while (true) {
            runCatching { client.listAutomations() }
                .onSuccess { auto = it; loadErr = null }
                .onFailure {
                    // Rethrown so cancelling the effect is not recorded as a load error.
                    if (it is CancellationException) throw it
                    // On failure the last loaded automations stay in place; only the error text
                    // changes.
                    loadErr = ErrorText.of(it, "Не удалось загрузить расписания")
                }
            for (sessionId in assistantSessions) {
                // Each session refreshes separately, and failures are dropped, so one bad session
                // does not stop the rest.
                runCatching { client.refreshScheduled(sessionId) }
            }
            delay(120_000L)
        }
    }
    // combine emits only once every session's flow has emitted, so held stays at the empty initial
    // map until then; zip pairs ids with results by position.
    val held = remember(assistantSessions) {
        if (assistantSessions.isEmpty()) flowOf(emptyMap<String, List<ScheduledItem>>())
        else combine(assistantSessions.map { client.scheduled(it) }) { all ->
            assistantSessions.zip(all.toList()).toMap()
        }
    }.collectAsState(initial = emptyMap())
    // Sessions that own an automation but are missing from the assistant list.
    val allAssistants = remember(sessions, assistants, accountSettings, auto) {
        val linkedSessions = (auto.orEmpty()).mapNotNull { it.existingSessionId }.toSet()
        // Adds linked assistant sessions not already listed; the !! throws if assistantSlug
        // returns null for such a session.
        assistants + sessions.values
            .filter {
                it.id in linkedSessions && it.id !in assistantSessions && Assistants.isAssistant(it)
            }
            .map { session ->
                Assistants.Assistant(
                    session, Assistants.assistantSlug(session)!!,
                    Assistants.avatarOf(accountSettings, session),
                    Assistants.nameOf(accountSettings, session),
                )
            }
    }
    val sleep = AssistantSleepTime.start(accountSettings)
    val sleepZone = AssistantSleepTime.zone(accountSettings)
    val heldMap = held.value
    // Plans are recomputed at most once a minute.
    val minute = now / 60_000L
    val assistantsLayer = remember(
        active, allAssistants, sessions, auto, heldMap, personal, minute, around, sleep, sleepZone,
    ) {
        if (!active) emptyList()
        else {
            val nowInstant = Instant.ofEpochMilli(now)
            val weekStart = PlanDays.weekOf(around).atStartOfDay(zone).toInstant()
            // The window runs from one day before the earlier of now and the start of around's
            // week to the later of now plus 35 days and the start of the day eight days after
            // around.
            val windowStart = minOf(nowInstant, weekStart).minus(Duration.ofDays(1))
            val windowEnd = maxOf(
                nowInstant.plus(Duration.ofDays(35)),
                around.plusDays(8).atStartOfDay(zone).toInstant(),
            )
            AssistantPlans.build(
                allAssistants,
                (auto.orEmpty()).filter { SchedulePlans.hasTime(it, sessions) },
                heldMap,
                windowStart,
                windowEnd,
                zone, personal,
                { it.session.id in assistantSessions && it.session.agent == AgentKind.claude },
                sleep, sleepZone,
            )
        }
    }
    val work = run {
        // Unlike the assistant layer, this is built even when inactive, over the same window.
        val workAutomations = remember(active, assistants, sessions, auto, minute, around) {
            val nowInstant = Instant.ofEpochMilli(now)
            val weekStart = PlanDays.weekOf(around).atStartOfDay(zone).toInstant()
            val windowStart = minOf(nowInstant, weekStart).minus(Duration.ofDays(1))
            val windowEnd = maxOf(
                nowInstant.plus(Duration.ofDays(35)),
                around.plusDays(8).atStartOfDay(zone).toInstant(),
            )
            SchedulePlans.build(
                assistants, sessions, (auto.orEmpty()), windowStart, windowEnd, zone,
            )
        }
        workAutomations
    }
    // Bundles all assistant items and the next ones, the same pair for together entries, lookups
    // by id, the loaded flag, refresh callback, work items and the untimed lists.
    return remember(assistantsLayer, work, auto, loadErr) {
        val nowInstant = Instant.ofEpochMilli(now)
        AssistantsLayer(
            AssistantPlans.items(assistantsLayer, zone),
            AssistantPlans.items(AssistantPlans.next(assistantsLayer, nowInstant, zone), zone),
            AssistantPlans.items(AssistantPlans.together(assistantsLayer), zone),
            AssistantPlans.items(AssistantPlans.next(AssistantPlans.together(assistantsLayer), nowInstant, zone), zone),
            assistantsLayer.associateBy { it.id },
            auto != null, { autoTick++ },
            auto.orEmpty(),
            SchedulePlans.items(work.work, zone),
            SchedulePlans.items(SchedulePlans.next(work.work, nowInstant, zone), zone),
            work.work.associateBy { it.id },
            work.workUntimed, work.assistantUntimed,
            loadErr,
        )
    }
}
