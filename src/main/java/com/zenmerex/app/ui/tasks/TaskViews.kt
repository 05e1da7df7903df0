/*
 * Renders task events in the chat feed: the start band when a subagent is launched on a task, the
 * end plate for its receipt, and the task line for a chat tied to a task. ProvideTasks collects
 * the client's task map into a TaskBook and exposes it through LocalTasks, with the open action in
 * LocalOpenTask. The three views read those locals, look the task up by id and choose a hue, text
 * and tap target. The start band and end plate then draw through TaskEventBand, whose TaskRollTile
 * plays a one-time spin for fresh events. Outside ProvideTasks the defaults apply, so views draw
 * without task data and without navigation.
 */
package com.zenmerex.app.ui.tasks

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Casino
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.DoNotDisturbOn
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ChatStatus
import com.zenmerex.app.core.model.Receipts
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.tasks.TaskItem
import com.zenmerex.app.core.tasks.TaskResolution
import com.zenmerex.app.core.tasks.TaskStatus
import com.zenmerex.app.core.tasks.TaskWords
import com.zenmerex.app.platform.reduceMotion
import com.zenmerex.app.ui.common.AgentSurface
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.IconTile
import com.zenmerex.app.ui.common.LocalChatStatus
import com.zenmerex.app.ui.common.cardColor
import com.zenmerex.app.ui.common.tapClickable

// Значимые события задачи — плашки сабагента на языке задач: чип с
// названием, исходом и подробностями задачи, тапабельный к карточке.
// Карточку читают через [LocalTasks].

/** Сколько подробностей исхода показываем в ленте, остальное — в карточке задачи. */
private const val EVIDENCE_SHOWN = 3

/** Окно свежести события (мс): старше — плашка без анимации броска. */
private const val ROLL_FRESH_MS = 120_000L

/** Известные задачи и действие «открыть задачу». Дефолты пустые:
 *  плашки тогда рисуются без данных задачи и без перехода. */
internal val LocalTasks = compositionLocalOf { TaskBook.EMPTY }
/**
 * A null action means bands and lines get no click handler and no chevron; being static, changing
 * it recomposes the whole provided subtree.
 */
internal val LocalOpenTask = staticCompositionLocalOf<((String) -> Unit)?> { null }

/** Кладёт текущее состояние задач и действие открытия в локалы.
 *  Карта пересобирается только при смене задач. */
@Composable
internal fun ProvideTasks(client: HappierClient, onOpen: ((String) -> Unit)?, content: @Composable () -> Unit) {
    // Subscribes to the client's task state, so each new map emitted recomposes the provider.
    val items by client.tasks.items.collectAsState()
    // Keyed on the map instance, so the book is rebuilt only when the map changes; mapValues keeps
    // only each entry's item.
    val book = remember(items) { TaskBook(items.mapValues { it.value.item }) }
    CompositionLocalProvider(LocalTasks provides book, LocalOpenTask provides onOpen, content = content)
}

/** Оттенок состояния задачи. [waitsYou] — ждём ли ответа пользователя
 *  (ожидание ответа важнее статуса открытой задачи). */
internal fun taskHue(task: TaskItem, waitsYou: Boolean = false): Hue = when {
    // Only an explicit Cancelled resolution is grey; a closed task with any other or null
    // resolution counts as done, green.
    task.isClosed -> if (task.closed?.resolution == TaskResolution.Cancelled) Hue.Grey else Hue.Green
    waitsYou -> Hue.Orange
    task.status == TaskStatus.Submitted -> Hue.Violet
    task.status == TaskStatus.InProgress -> Hue.Accent
    task.status == TaskStatus.Blocked -> Hue.Amber
    else -> Hue.Grey
}

/** Словарное состояние для подписи: карточка читается без цвета. */
internal fun taskStateWords(task: TaskItem, waitsYou: Boolean = false): String = when {
    // Uses the same branch order as taskHue, so the words always agree with the colour; open tasks
    // fall back to their status word.
    task.isClosed -> if (task.closed?.resolution == TaskResolution.Cancelled) "отменена" else "закрыта · сделано"
    waitsYou -> "ждёт вашего ответа"
    else -> task.status.word
}

/** Значок события, который у свежего события однажды крутится и садится
 *  обратно ровно. Играется один раз на ключ, не при каждой рекомпозиции. */
@Composable
internal fun TaskRollTile(icon: ImageVector, hue: Hue, key: String, at: Long, size: Dp = 40.dp) {
    // Saved per key, so a played roll survives recreation, while a new key starts unplayed.
    var played by rememberSaveable(key) { mutableStateOf(false) }
    // Rolls only for an unplayed, timestamped event whose age is 0..120000 ms and when motion is
    // not reduced. Example: at 90 s ago gives an age of 90000, so it rolls; at 150 s ago, or a
    // future timestamp with negative age, it does not.
    val roll = !played && at > 0L && (System.currentTimeMillis() - at) in 0..ROLL_FRESH_MS && !reduceMotion()
    // Starts at -1 only when rolling, so a non-rolling tile is drawn at rest from its first frame.
    val turn = remember(key) { Animatable(if (roll) -1f else 0f) }
    // After played becomes true, roll turns false and the effect restarts, but then it only sets
    // played again without animating.
    LaunchedEffect(key, roll) {
        // A damping ratio of 0.5 is underdamped, so the tile overshoots rest and wobbles before
        // settling at 0.
        if (roll) turn.animateTo(0f, spring(dampingRatio = 0.5f, stiffness = 90f))
        played = true
    }
    IconTile(icon, hue, Modifier.graphicsLayer {
        // Maps turn to rotation and scale: at -1 the tile is turned -320° at scale 0.6, at -0.5 it
        // is -160° at 0.8, and at 0 it is upright at 1.
        rotationZ = turn.value * 320f
        val scale = 1f + 0.4f * turn.value
        scaleX = scale
        scaleY = scale
    }, size)
}

/** Строка события: значок, заголовок, название задачи, подробности. */
@Composable
internal fun TaskEventBand(
    icon: ImageVector,
    hue: Hue,
    head: String,
    title: String?,
    lines: List<String>,
    key: String,
    at: Long,
    onOpen: (() -> Unit)?,
    trailing: @Composable () -> Unit = {},
) {
    // The hue colour is used both for the background tint and for the head text.
    val accent = hue.color()
    Row(
        Modifier
            .fillMaxWidth()
            .background(lerp(MaterialTheme.colorScheme.surfaceContainer, accent, 0.12f))
            .then(if (onOpen != null) Modifier.clickable(onClickLabel = "Открыть задачу", onClick = onOpen) else Modifier)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The roll key and timestamp come from the caller, which decides whether this event
        // animates.
        TaskRollTile(icon, hue, key, at)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            AppText(head, color = accent, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // A null or blank title adds no row.
            title?.takeIf { it.isNotBlank() }?.let { AppText(it, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis) }
            // Blank detail lines are dropped rather than drawn as empty rows.
            for (line in lines.filter { it.isNotBlank() }) {
                AppText(line, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
        }
        // Trailing content sits before the chevron, at the right edge of the band.
        trailing()
        if (onOpen != null) {
            Icon(Icons.Outlined.ChevronRight, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** Сабагент запущен на задаче — привязан к задаче (акцент), с непривязанным
 *  логом (янтарный: живой прогон, но не в учёте задачи), ещё запускается
 *  (серый) или не запустился (красный). */
@Composable
internal fun TaskStartBand(item: ChatItem.SubAgent, failed: Boolean) {
    // Without a task note on the subagent item nothing is drawn.
    val note = item.task ?: return
    // Looks the task up by the note's id, or by its ref when the id is null.
    val taskItem = LocalTasks.current.find(note.id ?: note.ref)
    val open = LocalOpenTask.current
    // Prefers the book's label over the note's; with neither, word is empty. Example: label "T-12"
    // gives " · T-12".
    val word = (taskItem?.label ?: note.shownLabel)?.let { " · $it" }.orEmpty()
    val message: String
    val hue: Hue
    // A failed launch wins over the link state; a null link state means the link is not known yet,
    // so grey "starting".
    when {
        failed -> {
            hue = Hue.Red
            message = "Задача не начата$word"
        }

        note.linked == false -> {
            hue = Hue.Amber
            message = "Чат начат, к задаче$word не привязан"
        }

        note.linked == true -> {
            hue = Hue.Accent
            message = "Задача начата$word"
        }

        else -> {
            hue = Hue.Grey
            message = "Задача начинается$word"
        }
    }
    // Missing fields are dropped. The warning is replaced by a fixed note and shown only when the
    // note is explicitly unlinked.
    val details = listOfNotNull(
        taskItem?.doneWhen?.let { "Готово, когда: $it" },
        taskItem?.plane,
        note.warning?.takeIf { note.linked == false }?.let { "Прогон не записан — ассистент допишет его в историю сам." },
    )
    TaskEventBand(
        icon = Icons.Outlined.Casino,
        hue = hue,
        head = message,
        title = taskItem?.title ?: item.title,
        lines = details,
        key = "start-${item.key}",
        at = if (note.linked == true) item.at else 0L,
        onOpen = open?.takeIf { taskItem != null || note.id != null }?.let { o -> { o(taskItem?.id ?: note.id ?: note.ref) } },
    )
}

/** Исход сабагента — квитанция прямо в ленте, тап открывает карточку
 *  задачи. Для выполненной известной задачи подробности берём из учёта,
 *  иначе — из фактов квитанции. */
@Composable
internal fun TaskEndPlate(item: ChatItem.Receipt) {
    val r = item.receipt
    val task = r.task ?: return
    // Falls back from the task id to its label, then to an empty string.
    val taskItem = LocalTasks.current.find(task.id ?: task.label.orEmpty())
    val open = LocalOpenTask.current
    // The receipt stores the resolution as a string, so it is compared with Cancelled's id.
    val cancelled = task.resolution == TaskResolution.Cancelled.id
    val icon: ImageVector
    val hue: Hue
    // Any state other than Done, Pending and Failed gets the amber warning look.
    when (r.state) {
        Receipts.State.Done -> {
            icon = if (cancelled) Icons.Outlined.DoNotDisturbOn else Icons.Outlined.Verified
            hue = if (cancelled) Hue.Grey else Hue.Green
        }

        Receipts.State.Pending -> {
            icon = Icons.Outlined.Casino
            hue = Hue.Grey
        }

        Receipts.State.Failed -> {
            icon = Icons.Outlined.ErrorOutline
            hue = Hue.Red
        }

        else -> {
            icon = Icons.Outlined.WarningAmber
            hue = Hue.Amber
        }
    }
    val details = buildList {
        // A finished task known to the book gets one summary line: time spent up to now, the run
        // count when above 0 and the plane, joined with " · ". Otherwise only the receipt's own
        // plane is shown.
        if (r.state == Receipts.State.Done && taskItem != null) {
            add(listOfNotNull(TaskWords.duration(TaskWords.spent(taskItem, System.currentTimeMillis())), taskItem.runs.size.takeIf { it > 0 }?.let { TaskWords.runs(it) }, taskItem.plane).joinToString(" · "))
        } else {
            task.plane?.let { add(it) }
        }
        // Example: five evidence facts give three bullets plus the line "и ещё 2 — в карточке
        // задачи".
        for (line in task.evidence.take(EVIDENCE_SHOWN)) add("• $line")
        if (task.evidence.size > EVIDENCE_SHOWN) {
            add("и ещё ${task.evidence.size - EVIDENCE_SHOWN} — в карточке задачи")
        }
        // The receipt's doubt is added only while the receipt is not Done.
        if (r.state != Receipts.State.Done) {
            Receipts.doubt(r)?.let { add(it) }
        }
    }
    // Descendants are merged, with the headline as description, so accessibility services read one
    // summary for the whole plate.
    AgentSurface(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).semantics(mergeDescendants = true) { contentDescription = Receipts.headline(r) }, RoundedCornerShape(16.dp), MaterialTheme.colorScheme.surfaceContainer) {
        TaskEventBand(
            icon = icon,
            hue = hue,
            head = Receipts.status(r),
            title = taskItem?.title ?: r.subject,
            lines = details,
            key = "end-${item.key}",
            at = if (r.state == Receipts.State.Done) item.at else 0L,
            onOpen = open?.takeIf { task.id != null || taskItem != null }?.let { o -> { o(taskItem?.id ?: task.id!!) } },
            trailing = {
                if (r.state == Receipts.State.Pending) {
                    // The small spinner appears only while the receipt is pending.
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 1.5.dp)
                }
            },
        )
    }
}

/** Полоса задачи в чате: номер, заголовок, состояние в оттенке — тап ведёт
 *  в карточку задачи. Скрыта, если чат не привязан к задаче. */
@Composable
internal fun TaskLine(session: SessionInfo) {
    // Reads the task reference from session metadata; a chat without one renders nothing.
    val ref = TaskItem.ofChat(session.metadata) ?: return
    val (taskId, number) = ref
    val item = LocalTasks.current.find(taskId)
    val open = LocalOpenTask.current
    // Закрытая задача не ждёт ответа, даже если статус чата говорит иначе.
    val needsYou = item?.isClosed != true && LocalChatStatus.current(session).status == ChatStatus.NeedsYou
    // A task missing from the book is drawn grey, with no state text.
    val hue = item?.let { taskHue(it, needsYou) } ?: Hue.Grey
    val state = item?.let { taskStateWords(it, needsYou) }
    val label = TaskItem.label(number)
    val radius = RoundedCornerShape(18.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .clip(radius)
            .background(cardColor())
            .then(if (open != null) Modifier.tapClickable { open(taskId) } else Modifier)
            .heightIn(min = 44.dp)
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .semantics(mergeDescendants = true) { contentDescription = listOfNotNull("Задача $label", item?.title, state).joinToString(", ") },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconTile(Icons.Outlined.Casino, hue, size = 28.dp)
        AppText(label, Modifier.padding(start = 10.dp), style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
        // Shows the word "задача" when the task's title is unknown.
        AppText(" · " + (item?.title ?: "задача"), Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        state?.let { AppText(it, Modifier.padding(start = 8.dp), color = hue.color(), style = MaterialTheme.typography.labelMedium, maxLines = 1) }
        if (open != null) {
            Icon(Icons.Outlined.ChevronRight, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
