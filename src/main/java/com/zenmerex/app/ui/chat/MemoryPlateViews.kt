package com.zenmerex.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ManageSearch
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.FactCheck
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Psychology
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.StickyNote2
import androidx.compose.material.icons.outlined.ThumbDown as ThumbDownOutlined
import androidx.compose.material.icons.outlined.ThumbUp as ThumbUpOutlined
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.assistants.MemoryPlates
import com.zenmerex.app.core.assistants.MemoryTraces
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.Receipts
import com.zenmerex.app.core.text.ruDay
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.IconButton
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.theme.LocalExtraColors

/**
 * Плашки памяти в ленте чата: поиск ([RecallPlate]), проверка ответа ([CheckPlate]) и чтение памяти
 * ([MemoryReadPlate]). Тексты заголовков и строк — в [MemoryPlates] и [MemoryTraces], здесь только Compose.
 */


/** Тон плашки памяти: сиреневый, если нашлось, иначе серый. */
@Composable
fun memoryTone(found: Boolean = true): Color =
    (if (found) Hue.Violet else Hue.Grey).color()

/** Шапка плашки: заголовок и необязательная подпись цветом [rollColor]; раскрытая показывает больше строк. */
@Composable
private fun PlateHead(title: String, roll: String?, rollColor: Color, open: Boolean) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        AppText(title, maxLines = if (open) 3 else 1, overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleMedium)
        // Подпись: свёрнутой — до 2 строк, раскрытой — до 4.
        if (!roll.isNullOrBlank())
            AppText(roll, color = rollColor, maxLines = if (open) 4 else 2,
                overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Превью свёрнутой плашки: первые строки по одной, с «…», и сколько ещё осталось. Тап раскрывает плашку.
 */
@Composable
private fun PlatePreview(lines: List<String>, more: Int, onOpen: () -> Unit) {
    // No lines means no preview at all, not even the remainder count.
    if (lines.isEmpty()) return
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen)
            // Отступы — как у тела раскрытой плашки (PlateBody).
            .padding(start = PlateIndent, top = 0.dp, end = 14.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Newlines are flattened so each preview find stays a single bulleted line.
        lines.forEach { AppText("• ${it.replace('\n', ' ')}", maxLines = 1, overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall) }
        if (more > 0) AppText("и ещё $more",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Строка находки: свёрнута до [lines] строк, тап раскрывает её целиком и даёт выделить текст. Раскрытость
 * хранится по [key]. Под текстом — [what] и, если задано, [trailing].
 */
@Composable
fun FoundLine(
    text: String,
    what: String?,
    key: String,
    lines: Int = 4,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    // Keyed by key, so each line keeps its own state across configuration changes and a new key
    // starts collapsed.
    val open = rememberSaveable(key) { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Only the expanded text is selectable; the collapsed text takes the tap instead, and the
        // expanded branch has no handler to collapse it.
        if (open.value) SelectionContainer {
            AppText(text, style = MaterialTheme.typography.bodyMedium)
        } else {
            AppText(text, modifier = Modifier.clickable { open.value = true },
                maxLines = lines, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium)
        }
        // The row appears when there are only buttons, with an empty label that still takes the
        // free width and pushes trailing to the end.
        if (!what.isNullOrBlank() || trailing != null) Row(verticalAlignment = Alignment.CenterVertically) {
            AppText(what.orEmpty(), modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall)
            trailing?.invoke(this)
        }
    }
}

@Composable
private fun PlateLabel(text: String) = AppText(text,
    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)

/** Тело раскрытой плашки; кнопка перехода к памяти — если передан [onOpenMemory]. */
@Composable
private fun PlateBody(onOpenMemory: (() -> Unit)?, content: @Composable () -> Unit) =
    Column(
        Modifier.padding(start = PlateIndent, end = 14.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start,
    ) {
        content()
        if (onOpenMemory != null)
            TextButton(onClick = onOpenMemory) { AppText("Открыть память") }
    }

/**
 * Плашка поиска по памяти. Свёрнуто — заголовок и первые находки; раскрыто — все находки списком, а при
 * [detail] — с кнопками отзыва ([VoteButton]) и подробностями поиска ([RecallDetail]).
 */
@Composable
fun RecallPlate(
    item: ChatItem.MemoryTrace,
    t: MemoryTraces.Recall,
    detail: Boolean,
    view: MemoryTraces.View,
    votes: Map<String, MemoryTraces.Vote>,
    onOpenMemory: (() -> Unit)? = null,
    onVote: (ordinal: Int, find: MemoryTraces.Item, useful: Boolean?) -> Unit,
) {
    // Keyed by item key, so the open state survives configuration changes and follows the item,
    // not its position.
    val open = rememberSaveable(item.key) { mutableStateOf(false) }
    val rollColor = MaterialTheme.colorScheme.onSurfaceVariant
    // Taken once and kept across recompositions, so day labels don't shift while the plate stays
    // on screen.
    val now = remember { System.currentTimeMillis() } // текущее время по часам устройства
    val lines = t.finds.mapIndexed { i, it -> i to it }
    FoldCard(
        open = open.value,
        onToggle = { open.value = !open.value },
        icon = Icons.Outlined.Psychology,
        title = { PlateHead(MemoryPlates.recallTitle(t), MemoryPlates.recallRoll(t), rollColor, open.value) },
        below = if (open.value) null else {
            { PlatePreview(lines.take(2).map { (_, i) -> i.text }, lines.size - 2) { open.value = true } }
        },
        tone = memoryTone(t.block != null),
    ) {
        PlateBody(onOpenMemory) {
            // Expansion keys are item key plus index, so each find keeps its own open state.
            lines.forEach { (i, it) ->
                val what = if (detail) MemoryTraces.findMeta(it) else MemoryPlates.findWhat(it, now)
                val vote: (@Composable RowScope.() -> Unit)? = if (!detail) null else {{
                    // A vote is looked up by trace id and the find's index in finds, so reordering
                    // finds moves votes to other lines.
                    val id = MemoryTraces.voteId(t.id, i); val v = votes[id]
                    // If thumbs-up is already chosen, a tap sends null; otherwise it sends true,
                    // even over a thumbs-down.
                    VoteButton(true, v?.useful == true) { onVote(i, it, if (v?.useful == true) null else true) }
                    // A down vote is chosen only when a vote exists with useful false; a missing
                    // vote lights neither button.
                    VoteButton(false, v != null && !v.useful) { onVote(i, it, if (v?.useful == false) null else false) }
                }}
                // Повторное нажатие на выбранный палец снимает отзыв (null).
                FoundLine(it.text, what, "${item.key}.$i", trailing = vote)
            }
            if (t.cues.isNotEmpty()) {
                PlateLabel("Из памяти о правилах и делах")
                SelectionContainer { AppText(t.cues.joinToString("\n") { "• $it" },
                    style = MaterialTheme.typography.bodySmall) }
            }
            if (detail) RecallDetail(t, view)
        }
    }
}

/**
 * Подробности поиска: отсечённые находки по кнопке, строка поиска и, в полном виде, весь блок,
 * ушедший ассистенту.
 */
@Composable
private fun RecallDetail(t: MemoryTraces.Recall, view: MemoryTraces.View) {
    val rollColor = MaterialTheme.colorScheme.onSurfaceVariant
    // Отсечённое — свёрнуто за кнопкой.
    if (t.cut.isNotEmpty()) {
        // Keyed by trace id, so the shown or hidden state survives configuration changes for this
        // trace only.
        val shown = rememberSaveable(t.id) { mutableStateOf(false) }
        TextButton({ shown.value = !shown.value }) {
            AppText(if (shown.value) "Скрыть отсечённое" else "Отсечено: ${t.cut.size}")
        }
        // The ".cut." part keeps these keys apart from the main find keys that share the same
        // indexes.
        if (shown.value) t.cut.forEachIndexed { i, c ->
            // Под текстом — почему отсечено и откуда находка.
            FoundLine(c.text, "${MemoryTraces.cutWords(c, t.gate)} · ${MemoryTraces.findMeta(c)}",
                "${t.id}.cut.$i", lines = 3)
        }
    }
    // The search line is shown in every detail view, even with no cut finds or block.
    AppText(MemoryTraces.searchLine(t), color = rollColor, style = MaterialTheme.typography.labelSmall)
    // Сырой блок — только в полном виде.
    if (view == MemoryTraces.View.Full && t.block != null) {
        PlateLabel("Весь блок, как ушёл ассистенту")
        CodeBox(t.block)
    }
}

/** Кнопка отзыва о находке: палец вверх или вниз, закрашенный и цветной — если выбран. */
@Composable
private fun VoteButton(useful: Boolean, chosen: Boolean, onClick: () -> Unit) {
    IconButton(onClick) {
        // The chosen check must come first for each direction, or a chosen button would draw
        // outlined.
        val icon = when {
            useful && chosen -> Icons.Filled.ThumbUp
            useful -> Icons.Outlined.ThumbUpOutlined
            chosen -> Icons.Filled.ThumbDown
            else -> Icons.Outlined.ThumbDownOutlined
        }
        Icon(
            icon, contentDescription = if (useful) "Полезная находка" else "Бесполезная находка",
            modifier = Modifier.size(18.dp),
            tint = if (chosen) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Цвет тона вердикта. */
@Composable
private fun toneColor(tone: MemoryPlates.Tone): Color {
    // Good, Warn and Bad take the extra palette; Quiet uses the theme's muted text color.
    val extra = LocalExtraColors.current
    return when (tone) {
        MemoryPlates.Tone.Good -> extra.success
        MemoryPlates.Tone.Warn -> extra.warning
        MemoryPlates.Tone.Bad -> extra.danger
        MemoryPlates.Tone.Quiet -> MaterialTheme.colorScheme.onSurfaceVariant
    }
}

/**
 * Плашка проверки. Свёрнуто — заголовок и вердикт цветом тона; раскрыто — что проверено, слова ответа,
 * находки, причина ошибки, что сказано ассистенту и что было потом.
 */
@Composable
fun CheckPlate(item: ChatItem.MemoryTrace, t: MemoryTraces.Check) {
    val open = rememberSaveable(item.key) { mutableStateOf(false) }
    val verdict = MemoryPlates.verdict(t)
    FoldCard(
        open = open.value,
        onToggle = { open.value = !open.value },
        icon = if (t.reply) Icons.Outlined.Shield else Icons.Outlined.FactCheck,
        title = { PlateHead(MemoryPlates.checkTitle(t), verdict.text, toneColor(verdict.tone), open.value) },
        tone = Hue.Blue.color(),
    ) {
        PlateBody(null) {
            t.text?.let { PlateLabel("Что проверено"); FoundLine(it, null, "${item.key}.text", lines = 3) }
            if (t.claims.isNotEmpty()) {
                PlateLabel("Слова ответа"); t.claims.forEach { AppText(MemoryPlates.claimLine(it), style = MaterialTheme.typography.bodyMedium) }
            }
            t.found.forEachIndexed { i, f ->
                FoundLine(f.line, MemoryPlates.findingTitle(f), "${item.key}.found.$i")
            }
            // Пусто, хотя проверка была, — говорим об этом явно.
            if (t.found.isEmpty() && t.claims.isEmpty() && t.decision != "unchecked")
                PlateLabel("Правил человека и сделанных задач об этом память не нашла")
            t.error?.let { PlateLabel("Почему без проверки: $it") }
            MemoryPlates.toldText(t)?.let { PlateLabel("Что сказано ассистенту"); FoundLine(it, null, "${item.key}.told", lines = 3) }
            t.outcome?.let {
                PlateLabel("Что было потом")
                // Only a reply outcome lists its claims; any other outcome gets the fixed
                // sentence.
                if (it.reply) it.claims.forEach { c -> AppText(MemoryPlates.claimLine(c), style = MaterialTheme.typography.bodyMedium) }
                else AppText(
                    "Ассистент повторил это с учётом напоминания — проверка пропустила",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * Плашка чтения памяти. Свёрнуто — статус, запрос и первые находки; раскрыто — все находки, «и ещё N»
 * и сомнение, если есть. [onOpenMemory] показывается только у завершённого чтения.
 */
@Composable
fun MemoryReadPlate(item: ChatItem.Receipt, onOpenMemory: (() -> Unit)? = null) {
    val r = item.receipt
    val open = rememberSaveable(item.key) { mutableStateOf(false) }
    val rollColor = MaterialTheme.colorScheme.onSurfaceVariant
    val now = remember { System.currentTimeMillis() } // текущее время по часам устройства
    // Подпись в шапке — только у поиска и чтения заметки.
    val subject = r.subject?.takeIf { r.kind == Receipts.Kind.MemorySearch || r.kind == Receipts.Kind.MemoryNoteRead }
        ?.let { "«${it.replace('\n', ' ')}»" }
    // Сколько найдено сверх показанных строк.
    val more = (r.count ?: r.found.size) - r.found.size
    // While the read is pending or failed the tone stays violet; once Done it turns grey when
    // the count, or the number of found rows if there is no count, is 0.
    val hasRows = if (r.state == Receipts.State.Done) (r.count ?: r.found.size) > 0 else true
    FoldCard(
        open = open.value,
        onToggle = { open.value = !open.value },
        icon = when (r.kind) {
            Receipts.Kind.MemorySearch -> Icons.AutoMirrored.Outlined.ManageSearch
            Receipts.Kind.MemoryWindow -> Icons.Outlined.Forum
            Receipts.Kind.MemoryNoteRead, Receipts.Kind.MemoryNoteList -> Icons.Outlined.StickyNote2
            Receipts.Kind.MemoryEditList -> Icons.Outlined.History
            else -> Icons.AutoMirrored.Outlined.MenuBook
        },
        title = { PlateHead(Receipts.status(r), subject, rollColor, open.value) },
        below = if (open.value) null else {
            { PlatePreview(r.found.take(2).map { it.text }, r.found.size - 2 + more) { open.value = true } }
        },
        trailing = { ReceiptMark(r) },
        tone = memoryTone(hasRows),
    ) {
        // The button to open memory appears only once the read is Done, whatever the caller
        // passes.
        PlateBody(if (r.state == Receipts.State.Done) onOpenMemory else null) {
            // Текст запроса поиска — целиком и с выделением.
            if (r.kind == Receipts.Kind.MemorySearch) r.subject?.let {
                SelectionContainer { AppText(it, style = MaterialTheme.typography.bodyMedium) }
            }
            r.found.forEachIndexed { i, f ->
                // День находки — только если время известно.
                val day = f.atMs.takeIf { it > 0 }?.let { ruDay(it, now) }
                FoundLine(f.text, listOfNotNull(day, f.what).joinToString(" · "), "${item.key}.$i",
                    lines = if (r.kind == Receipts.Kind.MemoryBrowse) 12 else 4)
            }
            if (more > 0) PlateLabel("и ещё $more")
            val doubt = Receipts.doubt(r)
            if (doubt != null)
                AppText(doubt, color = rollColor, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Значок состояния в строке заголовка: крутилка, пока выполняется; ошибка; предупреждение, если не
 * подтверждено или записано иначе; иначе галочка.
 */
@Composable
fun RowScope.ReceiptMark(r: Receipts.Receipt) {
    val extra = LocalExtraColors.current
    // Equal gaps on both sides keep the mark off the title and the card edge.
    Spacer(Modifier.width(8.dp))
    // State goes first: a pending or failed receipt never shows the flag icons, and unconfirmed
    // beats downgraded.
    when {
        r.state == Receipts.State.Pending ->
            CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 1.5.dp)
        r.state == Receipts.State.Failed ->
            Icon(Icons.Outlined.ErrorOutline, "Не сделано", Modifier.size(18.dp), tint = extra.danger)
        r.unconfirmed ->
            Icon(Icons.Outlined.WarningAmber, "Не подтверждено", Modifier.size(18.dp), tint = extra.warning)
        r.downgraded ->
            Icon(Icons.Outlined.WarningAmber, "Записано не так, как просили",
                Modifier.size(18.dp), tint = extra.warning)
        else -> Icon(Icons.Outlined.CheckCircle, "Сделано", Modifier.size(18.dp), tint = extra.success)
    }
    Spacer(Modifier.width(8.dp))
}
