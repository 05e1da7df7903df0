/*
 * Renders the decision UI for pending permission requests: a compact bar with one request at a
 * time, and a bottom sheet with full details. PermissionBar keeps the shown request id, the detail
 * target and the id whose answer is being sent. Each tap goes through tapAction or straight to
 * sendRequest, which marks that id as sending and hands PermissionAnswers a completion callback
 * that clears the mark. A timeout effect also clears the mark if the callback never runs.
 * PermissionSheet wraps PermissionDetails and closes itself before running the chosen action.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.model.PermissionRequest
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.str
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.Button
import com.zenmerex.app.ui.common.FilledTonalButton
import com.zenmerex.app.ui.common.IconButton
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.common.rememberArmed
import kotlinx.coroutines.delay

/**
 * Shared by the two filled bar buttons; the deny TextButton keeps its own default padding.
 */
private val BarButtonPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)
/**
 * Passed with the request id to rememberArmed, whose result gates every bar tap in tapAction.
 */
private const val ARM_MS = 500L
/**
 * How long the spinner may stay before the timeout effect resets sendingId, so a completion
 * callback that never fires cannot lock the bar on "sending".
 */
private const val SEND_WAIT_MS = 15_000L

/**
 * Полоса решения по разрешениям, ждущим ответа. Показывается одно с пагинацией "1 из N";
 * детали - в bottom sheet по тапу.
 */
@Composable
fun PermissionBar(
    requests: List<PermissionRequest>,
    answers: PermissionAnswers,
    modifier: Modifier = Modifier,
) {
    // Returning before any remember call means all bar state leaves composition when the list
    // empties, so a later non-empty list starts again from the first request with nothing sending.
    if (requests.isEmpty()) return
    // Какой из N показываем; если его уже нет в списке, показывается первый.
    var activeId by remember { mutableStateOf<String?>(null) }
    // indexOfFirst gives -1 for a null or vanished id, and coerceAtLeast maps it to 0: with
    // activeId "b" in [a, b, c] the index is 1, but after "b" is answered and the list becomes [a,
    // c] it falls back to 0.
    val index = requests.indexOfFirst { it.id == activeId }.coerceAtLeast(0)
    val request = requests[index]
    // Keyed on request.id, so paging to another request gets its own armed state instead of
    // inheriting the previous one.
    val armed = rememberArmed(request.id, ARM_MS)
    // id запроса, ответ на который сейчас отправляется.
    var sendingId by remember { mutableStateOf<String?>(null) }

    // Предохранитель: сбросить отправку, если она не завершилась за SEND_WAIT_MS.
    LaunchedEffect(sendingId) {
        // A null id means nothing is being sent. Each change of sendingId cancels the running
        // effect and starts a new one, so the delay always counts from the latest send.
        val id = sendingId ?: return@LaunchedEffect
        delay(SEND_WAIT_MS)
        // Compares against the id captured when the wait began, so only that same send is reset.
        if (sendingId == id) sendingId = null
    }
    // Holds the whole request object rather than an id, so the sheet keeps its own target while
    // the bar pages.
    var detailFor by remember { mutableStateOf<PermissionRequest?>(null) }
    // describeTool yields a summary plus optional details; when details is null the raw arguments
    // are used as the command text.
    val (summary, details) = ChatNormalizer.describeTool(request.tool, request.arguments)
    // Без описания показываем сырые аргументы.
    val command = details ?: request.arguments?.toString()

    Surface(
        modifier = modifier.fillMaxWidth().padding(bottom = 6.dp),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.primaryContainer,
    ) {
        Column(Modifier.padding(start = 14.dp, end = 6.dp, top = 8.dp, bottom = 8.dp)) {
            Row(
                modifier = Modifier.heightIn(min = 40.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Outlined.Shield,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.width(10.dp))
                // The shorter title leaves room for the pager controls when there is more than one
                // request.
                AppText(
                    if (requests.size > 1) "Агент просит" else "Агент просит разрешение",
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    // Обрезание с "…", а не перенос.
                    overflow = TextOverflow.Ellipsis,
                )
                // Пагинация по нескольким ожидающим: "< i из N >". Показывается только при >1.
                if (requests.size > 1) {
                    // Steps back with wrap-around; adding size keeps the operand non-negative,
                    // e.g. index 0 of 3 gives (0 - 1 + 3) % 3 = 2, the last request.
                    IconButton(
                        onClick = {
                            activeId = requests[(index - 1 + requests.size) % requests.size].id
                        },
                    ) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Предыдущее") }
                    // Shown 1-based, while index is 0-based.
                    AppText(
                        "${index + 1} из ${requests.size}",
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // Steps forward with wrap-around: index 2 of 3 gives (2 + 1) % 3 = 0.
                    IconButton(
                        onClick = {
                            activeId = requests[(index + 1) % requests.size].id
                        },
                    ) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Следующее") }
                }
            }

            // Вызов свёрнут до одной строки (tool + команда), полное видно в bottom sheet.
            // role = Button даёт a11y-семантику.
            AppText(
                listOfNotNull(summary, command?.lineSequence()?.joinToString(" ")?.trim())
                    .joinToString(": "),
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.fillMaxWidth().padding(end = 8.dp).clickable(
                    onClickLabel = "Подробнее",
                    role = Role.Button,
                ) { detailFor = request }.padding(vertical = 2.dp),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )

            // The spinner replaces the buttons only for the request being sent, so paging to
            // another request while an answer is in flight shows that request's buttons.
            if (sendingId == request.id) {
                // Ответ уходит: вместо кнопок индикатор до завершения отправки.
                Row(
                    Modifier.padding(top = 10.dp, bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(10.dp))
                    AppText(
                        "Отправляю ответ…",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            } else {
                // Все действия в FlowRow: обычно в ряд, на узком экране переносятся вниз, а не
                // выдавливают "Запретить" за границу. "Запретить" отделен через weight.
                FlowRow(
                    Modifier.fillMaxWidth().padding(end = 8.dp, top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Each button builds a fresh lambda on every recomposition, capturing this
                    // composition's armed value and the current request.
                    Button(
                        onClick = tapAction(request, armed, { sendingId }, { sendingId = it }) {
                            // The lambda parameter is the completion callback from sendRequest;
                            // answers is expected to call it when the send ends.
                            answers.allow(request, it)
                        },
                        contentPadding = BarButtonPadding,
                    ) { AppText("Разрешить", maxLines = 1, softWrap = false) }
                    FilledTonalButton(
                        onClick = tapAction(request, armed, { sendingId }, { sendingId = it }) {
                            // Passes the same completion callback as Allow.
                            answers.allowInChat(request, it)
                        },
                        contentPadding = BarButtonPadding,
                    ) {
                        AppText("🔁 Всегда", maxLines = 1, softWrap = false)
                    }
                    // Takes the leftover width in its row, pushing the deny button to the far end.
                    Spacer(Modifier.weight(1f))
                    TextButton(
                        onClick = tapAction(request, armed, { sendingId }, { sendingId = it }) {
                            // The bar always denies with a null comment; a comment can only come
                            // from the sheet's deny flow.
                            answers.deny(request, null, it)
                        },
                    ) { AppText("🚫 Запретить", maxLines = 1, softWrap = false) }
                }
            }
        }
    }

    // Sheet показывается, только пока его запрос еще есть в списке.
    detailFor?.let { shown ->
        if (requests.any { it.id == shown.id }) {
            // The sheet's callbacks call sendRequest directly, so they skip the armed check and
            // the already-sending check in tapAction. They target shown, not the paged request, so
            // paging while the sheet is open does not redirect the answer.
            PermissionSheet(
                req = shown,
                onDismiss = { detailFor = null },
                // Колбэки привязаны к shown.
                onAllow = { sendRequest(shown, sendingId = { sendingId }, { sendingId = it }) { f -> answers.allow(shown, f) } },
                onAllowSession = { sendRequest(shown, sendingId = { sendingId }, { sendingId = it }) { f -> answers.allowInChat(shown, f) } },
                onDeny = { comment -> sendRequest(shown, sendingId = { sendingId }, { sendingId = it }) { f -> answers.deny(shown, comment, f) } },
            )
        } else {
            // Запрос исчез: закрываем sheet.
            detailFor = null
        }
    }
}

/**
 * Marks the request as sending, then calls send with a completion callback that clears the mark
 * only if it still belongs to this request. Example: A is sent, then B; when A completes,
 * sendingId is B, so B's spinner stays.
 */
private fun sendRequest(
    request: PermissionRequest,
    sendingId: () -> String?,
    setSending: (String?) -> Unit,
    send: (() -> Unit) -> Unit,
) {
    // Set before send runs, so a send that completes synchronously clears the mark instead of
    // having it set afterward.
    setSending(request.id)
    send { if (sendingId() == request.id) setSending(null) }
}

/**
 * Действие по тапу: отправляет, только если запрос уже armed (читается в момент тапа)
 * и ответ на него еще не отправляется.
 */
private fun tapAction(
    request: PermissionRequest,
    armed: Boolean,
    sendingId: () -> String?,
    setSending: (String?) -> Unit,
    send: (() -> Unit) -> Unit,
): () -> Unit = {
    if (armed && sendingId() != request.id) sendRequest(request, sendingId, setSending, send)
}

/** Все детали в modal bottom sheet. */
@Composable
fun PermissionSheet(
    req: PermissionRequest,
    onDismiss: () -> Unit,
    onAllow: () -> Unit,
    onAllowSession: () -> Unit,
    onDeny: (String?) -> Unit,
) {
    AdaptiveSheet(onDismiss = onDismiss) {
        // Each action first calls onDismiss, which in the bar sets detailFor to null, then sends
        // the answer.
        PermissionDetails(
            req = req,
            modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 16.dp),
            // Закрываем sheet и вызываем действие.
            onAllow = { onDismiss(); onAllow() },
            onAllowSession = { onDismiss(); onAllowSession() },
            onDeny = { comment -> onDismiss(); onDeny(comment) },
        )
    }
}

/** Содержимое решения: описание, аргументы, кнопки. */
@Composable
fun PermissionDetails(
    req: PermissionRequest,
    onAllow: () -> Unit,
    onAllowSession: () -> Unit,
    onDeny: (String?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Запрет с комментарием; сброс на новый запрос.
    var denying by remember(req.id) { mutableStateOf(false) }
    // Both denying and comment are keyed on req.id, so a different request opens without a
    // half-typed comment.
    var comment by remember(req.id) { mutableStateOf("") }
    // Same fallback as the bar, but the command is shown in full rather than joined onto one line.
    val (summary, details) = ChatNormalizer.describeTool(req.tool, req.arguments)
    val command = details ?: req.arguments?.toString()
    // reason - необязательная причина запроса из аргументов.
    val reason = req.arguments["reason"].str
    Column(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Shield, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(8.dp))
            AppText("Агент просит разрешение", style = MaterialTheme.typography.titleMedium)
        }
        Spacer(Modifier.size(8.dp))
        AppText("$summary · ${req.tool}", style = MaterialTheme.typography.labelLarge)
        if (command != null) CodeBox(command, 360)
        if (reason != null) {
            AppText(
                reason,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
        Spacer(Modifier.size(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onAllow) { AppText("Разрешить") }
            FilledTonalButton(onClick = onAllowSession) { AppText("🔁 Всегда в чате") }
        }
        // Denying is two-step: the first tap only reveals the comment field, and Send delivers the
        // answer.
        if (denying) {
            AppTextField(
                value = comment,
                onValueChange = { comment = it },
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                placeholder = { AppText("Комментарий для агента") },
            )
            Row {
                // A blank or whitespace-only comment becomes null, matching a plain deny.
                TextButton(onClick = { onDeny(comment.ifBlank { null }) }) { AppText("Отправить") }
                // Back only hides the field; the typed comment is kept until req.id changes.
                TextButton(onClick = { denying = false }) { AppText("Назад") }
            }
        } else {
            Row {
                // Denies at once with no comment.
                TextButton(onClick = { onDeny(null) }) { AppText("🚫 Запретить") }
                TextButton(onClick = { denying = true }) { AppText("Запретить с комментарием") }
            }
        }
    }
}
