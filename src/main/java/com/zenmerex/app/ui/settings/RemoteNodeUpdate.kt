/*
 * Renders the remote-node update section of settings for one machine, polling the node's update
 * state through HappierClient and turning it into a version card, a rollback row and confirmation
 * sheets. Until a state arrives, it shows either an offered version notice or a plain version row.
 * Once a state exists, NodeUpdateView.of builds a model that drives NodeUpdateCard's text,
 * progress and button. Button presses go through ask, which sends the command and records when the
 * computer accepted it. That timestamp, together with the state's age, decides whether the button
 * and rollback row stay visible.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.update.NodeUpdateState
import com.zenmerex.app.core.update.NodeUpdateView
import com.zenmerex.app.core.update.UpdateNotices
import com.zenmerex.app.platform.PlatformInfo
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.ItemRow
import com.zenmerex.app.ui.common.LimitBar
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.update.BackVersionSheet
import com.zenmerex.app.ui.update.BusyUpdateSheet
import com.zenmerex.app.ui.update.WhatsNewSheet
import com.zenmerex.app.ui.update.nodeUpdateLabel
import com.zenmerex.app.ui.update.waitingSubtitle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * After the computer accepts a command, the button and rollback row stay hidden for 120000 ms,
 * unless the node reports an active update, which clears takenAt sooner.
 */
private const val TAKEN_MS = 2 * 60 * 1000L
/**
 * An offline node whose last state is at least 180000 ms old counts as expired, which hides the
 * rollback row and the rollback-only button path.
 */
private const val NODE_THERE_MS = 3 * 60 * 1000L

/** Обновление ZenmeRex на компьютере с телефона: опрос состояния узла,
 *  карточка версии и окна подтверждения. */
@Composable
fun RemoteNodeUpdate(
    client: HappierClient,
    m: MachineInfo,
    nodeVersion: String?,
    offered: String?,
    fallbackNotes: String?,
) {
    // Every remembered value is keyed by id, so switching to another machine resets the sheets,
    // the reply, the acceptance time and the cached state.
    val id = m.id
    var state by remember(id) { mutableStateOf<NodeUpdateState?>(null) }
    var loaded by remember(id) { mutableStateOf(false) }
    var busySheet by remember(id) { mutableStateOf(false) }
    var backSheet by remember(id) { mutableStateOf(false) }
    var asking by remember(id) { mutableStateOf(false) }
    var answer by remember(id) { mutableStateOf<String?>(null) }
    var takenAt by remember(id) { mutableStateOf<Long?>(null) }
    var whatsNew by remember(id) { mutableStateOf(false) }
    val sessions by client.sessions.collectAsState()
    val scope = rememberCoroutineScope()

    // Опрашиваем состояние обновления; при ошибке оставляем прежнее.
    // Чаще, пока идёт обновление или компьютер в сети.
    LaunchedEffect(id, m.active) {
        while (true) {
            // A null result or a thrown call both keep the previous state, so one failed poll does
            // not blank the card.
            state = runCatching { client.nodeUpdateState(id) }.getOrNull() ?: state
            // This is set even when the first poll fails, so the offered-version notice waits only
            // for one attempt, not for a success.
            loaded = true
            // For example, an offline machine with no active update polls every 20 s, an online
            // one every 10 s, and an update in progress every 3 s. The delay is recomputed on each
            // pass from the state just fetched.
            delay(
                when {
                    state?.active == true -> 3_000L
                    m.active -> 10_000L
                    else -> 20_000L
                },
            )
        }
    }

    val current = state
    if (current == null) {
        // Состояния обновления нет: показываем предложенную версию или только установленную.
        val naturePrefix = if (fallbackNotes == null) "\n\nОписание этой версии появится в истории изменений." else ""
        if (loaded && offered != null) {
            Notice(
                text = "Обновится само: ZenmeRex проверяет обновления раз в полчаса и переключается, когда агенты освободятся (не позже чем через 6 часов). Кнопка «Обновить» для этого компьютера появится, когда её ZenmeRex обновится." + naturePrefix,
                title = "ZenmeRex ${nodeVersion ?: ""} → $offered".replace("  ", " "),
                button = fallbackNotes?.let { "Что нового" },
                symbol = Icons.Outlined.SystemUpdate,
                onAction = { whatsNew = true },
            )
            if (whatsNew) {
                WhatsNewSheet(
                    UpdateNotices.Item(
                        key = "node",
                        title = "ZenmeRex на компьютере",
                        version = offered,
                        notes = fallbackNotes,
                    ),
                ) { whatsNew = false }
            }
        } else {
            NodeVersionRow(nodeVersion, null)
        }
        return
    }
    // The installed version comes from the state first, then the caller's nodeVersion, then an
    // empty string.
    val model = NodeUpdateView.of(
        current,
        current.version ?: nodeVersion.orEmpty(),
        offered,
        names = { sessionId -> sessions[sessionId]?.let { Assistants.chatTitle(client.accountSettings.value, it) } },
    )

    // A null reply means the computer accepted, so its time is stored in takenAt. Any non-null
    // reply is shown as the answer text instead. retry is sent only for a non-rollback press while
    // the model offers TryAgain.
    fun ask(busy: Boolean, back: Boolean = false) {
        asking = true
        answer = null
        scope.launch {
            val reply = client.askNodeUpdate(
                node = id,
                via = "телефон ${PlatformInfo.model}",
                busy = busy,
                retry = !back && model.action == NodeUpdateView.Action.TryAgain,
                back = back,
            )
            // The stored time is what holding compares against TAKEN_MS.
            if (reply == null) takenAt = System.currentTimeMillis()
            answer = reply ?: "Компьютер принял команду"
            asking = false
        }
    }

    // Компьютер начал обновление: отметка о принятой команде больше не нужна.
    LaunchedEffect(current.active) { if (current.active) takenAt = null }
    // Кнопку прячем на время после принятой команды.
    val holding = takenAt?.let { System.currentTimeMillis() - it < TAKEN_MS } == true
    // Компьютер не в сети, а состояние устарело.
    val expired = !m.active && System.currentTimeMillis() - current.at >= NODE_THERE_MS
    val installedNodeVersion = current.version ?: nodeVersion

    NodeUpdateCard(
        installed = installedNodeVersion,
        model = model,
        // Кнопка: компьютер в сети или, пока состояние свежее, идёт откат.
        button = (m.active || (!expired && model.goingBack)) &&
            !holding,
        asking = asking,
    ) {
        // При рабочих сессиях на компьютере сначала спрашиваем в BusyUpdateSheet.
        val busyNow =
            sessions.values.any { it.machineId == id && it.isWorking }
        // A press goes straight to ask only when the action is not ConfirmNow and no working
        // session belongs to this machine. busy is true only for SwitchNow. Every other case opens
        // the busy sheet first.
        if (model.action != NodeUpdateView.Action.ConfirmNow && !busyNow) {
            ask(busy = model.action == NodeUpdateView.Action.SwitchNow)
        } else {
            busySheet = true
        }
    }
    // The second argument is true for every reply except the acceptance text.
    answer?.let { Notice(it, !it.startsWith("Компьютер принял")) }
    // Откат на предыдущую версию, если она известна.
    model.back?.takeUnless { expired || holding || asking }?.let { prev ->
        Group {
            // This row is skipped while the state is expired, the post-acceptance hold runs, or a
            // request is in flight.
            ActionRow(
                "Вернуть предыдущую версию",
                Icons.Outlined.SystemUpdate,
                value = "$prev — работала до последнего обновления",
            ) { backSheet = true }
        }
        if (backSheet) {
            // Confirming closes the sheet and sends a rollback with busy = false.
            BackVersionSheet(
                version = prev,
                computer = m.host,
                onBack = { backSheet = false; ask(busy = false, back = true) },
                onDismiss = { backSheet = false },
            )
        }
    }
    if (busySheet) {
        val computer = m.host
        // The wording follows model.goingBack, so the same sheet serves both update and rollback.
        val prompt = (if (model.goingBack) "Вернуть предыдущую версию ZenmeRex на компьютере «" else "Обновить ZenmeRex на компьютере «") + computer + "» сейчас?"
        // Если карта не назвала занятые чаты, берём рабочие сессии этого компьютера.
        val busyChats = model.answering.ifEmpty {
            // This fallback is used only when the model names no answering chats. It matches the
            // busyNow check: working sessions on this machine.
            sessions.values
                .filter { it.machineId == id && it.isWorking }
                .map { Assistants.chatTitle(client.accountSettings.value, it) }
        }
        // Both choices close the sheet and carry goingBack into ask. "Wait" sends nothing under
        // ConfirmNow.
        BusyUpdateSheet(
            title = prompt,
            onWait = {
                busySheet = false
                // При ConfirmNow команду не отправляем.
                if (model.action != NodeUpdateView.Action.ConfirmNow) {
                    // "Later" asks without interrupting busy sessions. onNow sends busy =
                    // true.
                    ask(busy = false, back = model.goingBack)
                }
            },
            onNow = {
                busySheet = false
                ask(busy = true, back = model.goingBack)
            },
            onDismiss = { busySheet = false },
            who = busyChats,
            back = model.goingBack,
        )
    }
}

/** Карточка версии ZenmeRex на компьютере: заголовок с версиями, статус,
 *  полоса прогресса и кнопка действия. */
@Composable
fun NodeUpdateCard(
    installed: String?,
    model: NodeUpdateView.Model,
    button: Boolean,
    asking: Boolean,
    onPress: () -> Unit,
) {
    // Предложить нечего: только строка версии.
    if (model.offered == null && model.progress == null && model.action == NodeUpdateView.Action.None) {
        // With no offer, no progress and no action, the card collapses to the version row with the
        // model's status.
        NodeVersionRow(installed, model.status)
        return
    }
    // Сразу после запуска статус не повторяем; подпись ожидания скрываем,
    // когда занятые чаты уже названы.
    val justStarted = model.action == NodeUpdateView.Action.Now && model.progress == null
    // The waiting subtitle is dropped when ConfirmNow already lists answering chats, since those
    // names say the same thing.
    val counters = waitingSubtitle(model)
        ?.takeUnless { model.action == NodeUpdateView.Action.ConfirmNow && model.answering.isNotEmpty() }
    // The status is omitted right after a Now start with no progress yet. The remaining parts are
    // joined line by line, and an empty list gives empty text.
    val lead = listOfNotNull(model.status.takeUnless { justStarted }, counters).joinToString("\n")
    // No label means no button: either there is nothing to do, or the caller hid it because of
    // holding or expiry. While a request is in flight, the label switches to a waiting text.
    val label = if (model.action == NodeUpdateView.Action.None || !button) {
        null
    } else {
        if (asking) "Передаю компьютеру…" else nodeUpdateLabel(model.action, model.goingBack)
    }
    // Заголовок: ZenmeRex, установленная и предложенная версии.
    val subtitle = listOfNotNull("ZenmeRex", installed, model.offered?.let { "→ $it" }).joinToString(" ")
    // progress is a percentage scaled to a fraction, for example 45 → 0.45. Presses during a
    // pending request are ignored.
    Notice(
        text = lead,
        button = label,
        title = subtitle,
        symbol = Icons.Outlined.SystemUpdate,
        progressBar = model.progress?.let { { LimitBar(it / 100f) } },
        onAction = { if (!asking) onPress() },
    )
}

/** Строка с установленной версией ZenmeRex и статусом. */
@Composable
fun NodeVersionRow(installed: String?, status: String?) {
    Group {
        // A missing version shows as a dash, and the status is appended after " · " only when it
        // is non-null.
        ItemRow(
            title = "ZenmeRex",
            subtitle = listOfNotNull(installed ?: "—", status).joinToString(" · "),
            symbol = Icons.Outlined.SystemUpdate,
            tint = Hue.Violet,
        )
    }
}
