package com.zenmerex.app.ui.chat

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.net.ConnState
import com.zenmerex.app.core.sync.ExternalOwner
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.ButtonSize
import com.zenmerex.app.ui.common.PillButton
import kotlinx.coroutines.launch

/**
 * Тонкая полоска состояния между шапкой чата и лентой.
 * Видна ТОЛЬКО когда есть что сказать. Порядок проверок важен: отказ
 * авторизации, нет соединения, компьютер не в сети, архив, чат открыт
 * в другом месте, чат окна команд, пауза, управление окном команд.
 */
@Composable
fun StatusBanner(
    conn: ConnState,
    session: SessionInfo?,
    machineOnline: Boolean?,
    heldBy: ExternalOwner?,
    onTake: () -> Unit,
    onResume: suspend () -> Unit,
    onTakeOver: () -> Unit,
    onTakeControl: () -> Unit,
    onUnarchive: () -> Unit = {},
    machineNote: String? = null,
    assistantName: String? = null,
    /** Агент спит — полоска паузы не показывается. */
    asleep: Boolean = false,
    /** Чат просыпается от сообщения — тогда подсказка «напишите»,
     *  иначе «нажмите «Продолжить»». */
    wakes: Boolean = true,
) {
    // Возобновление запускается в собственном скоупе полоски.
    val scope = rememberCoroutineScope()
    // При переключении на другой чат флаг сбрасывается ключом.
    var resuming by remember(session?.id) { mutableStateOf(false) }
    // The flag blocks a second launch while a resume is still running, so repeated taps never
    // start overlapping onResume calls.
    val doResume = {
        if (!resuming) {
            resuming = true
            // finally clears the flag even when onResume throws or the scope is cancelled, so the
            // button cannot stay stuck in its busy state.
            scope.launch { try { onResume() } finally { resuming = false } }
        }
    }
    // Чат, открытый в окне команд, помечен metadata.directSessionV1.
    val hasDirectSession = session?.metadata?.containsKey("directSessionV1") == true

    // The first matching branch wins, so the order sets priority. When no branch matches, text is
    // null and the banner hides.
    val (text, action) = when {
        conn == ConnState.AuthFailed ->
            "Сервер отклонил авторизацию — войдите заново" to null
        conn != ConnState.Connected ->
            "Нет соединения с сервером · переподключаемся" to null
        // Only an explicit false triggers this. A null machineOnline, meaning unknown, falls
        // through to later checks.
        session != null && machineOnline == false ->
            "Компьютер ${session.host.orEmpty()} ${machineNote ?: "не в сети"} — сообщения подождут в очереди" to null
        session?.archivedAt != null ->
            // Архив — не ошибка: спокойный факт и кнопка возврата.
            "Чат в архиве — новое сообщение вернёт его" to
                ("Вернуть" to onUnarchive)
        // This is checked after archive, so an archived chat never shows the held-elsewhere
        // message even when heldBy is set.
        session != null && heldBy != null -> {
            val doing = heldBy.doing?.let { " · $it" }.orEmpty()
            // The queue note is added only when messages are actually pending, for example when
            // pendingCount is 1 or more.
            val queued = if (session.pendingCount > 0)
                "Сообщение отсюда уйдёт, как только чат закроется там. " else ""
            // «Забрать» — только если там просто открыт чат; пока Claude
            // отвечает, кнопки нет — остаётся только ждать.
            ("Чат открыт ${heldBy.where}$doing. " +
                queued +
                if (heldBy.idle)
                    "Чтобы продолжить здесь сейчас — «Забрать сюда»"
                else
                    "Claude там сейчас отвечает — дождитесь ответа или остановите его на ПК") to
                (if (heldBy.idle) "Забрать сюда" to onTake else null)
        }
        // This branch must stay above the pause branch. Otherwise an inactive direct-session chat
        // would be offered Resume instead of the read-only notice.
        session != null && hasDirectSession && !session.active ->
            // Чат открыт в окне команд: здесь история только для чтения,
            // продолжить можно через onTakeOver.
            "Чат, открытый в окне команд — история только для чтения" to
                ("Продолжить здесь" to onTakeOver)
        // While asleep, an inactive chat skips the pause message and can still reach the
        // controlledByUser branch.
        session != null && !session.active && !asleep -> {
            // Чат на паузе: подсказка, как его продолжить, и кнопка.
            val who = assistantName?.let { "$it отдыхает" } ?: "Чат на паузе"
            val how = if (wakes) " · напишите, чтобы продолжить"
                      else " · нажмите «Продолжить»"
            val busy = resuming
            (who + how) to ((if (busy) "Продолжаю…" else "Продолжить") to doResume)
        }
        // Чатом управляет окно команд — даём явный «Забрать управление».
        session != null && session.controlledByUser ->
            "Сейчас чатом управляет окно команд" to
                ("Забрать управление" to onTakeControl)
        else -> null to null
    }
    // Полоска появляется и исчезает анимированно.
    AnimatedVisibility(visible = text != null) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
        ) {
            Row(
                modifier = Modifier
                    .padding(start = 16.dp, top = 2.dp, end = 8.dp, bottom = 2.dp)
                    .heightIn(min = 36.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    // Info — когда есть действие, CloudOff — когда его нет.
                    imageVector = if (action != null) Icons.Outlined.Info else Icons.Outlined.CloudOff,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.width(8.dp))
                // During the exit animation text is already null, so an empty string is drawn
                // while the banner slides out.
                AppText(
                    text.orEmpty(),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
                // enabled reads the resume flag for every action, so any button shown during a
                // resume is also disabled.
                action?.let { (label, onClick) ->
                    PillButton(
                        label,
                        onClick,
                        size = ButtonSize.Small,
                        // Пока идёт возобновление, кнопка заблокирована.
                        enabled = !resuming,
                    )
                }
            }
        }
    }
}
