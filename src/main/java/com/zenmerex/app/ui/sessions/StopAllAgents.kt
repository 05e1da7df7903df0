/*
 * Shows a stop-all button whose tap opens a confirmation sheet, then runs a suspendable stop call
 * and reports its outcome. One remembered step value drives the flow. Null hides the sheet, and
 * otherwise the sheet content switches between Ask, Going and Done. The stop lambda defaults to
 * the client's stopAllAgents but can be replaced, and its text or failure message becomes the Done
 * message. The constants at the end supply the tooltip, the confirm label and the warning note.
 */
package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.StopCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.model.StopAllOutcome
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.Tooltip
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.ButtonKind
import com.zenmerex.app.ui.common.ConfirmRemoveGroup
import com.zenmerex.app.ui.common.PillButton

import kotlinx.coroutines.launch

/**
 * Toolbar button that stops all agents. Tapping it opens a sheet that goes
 * Ask → Going → Done; the sheet cannot be dismissed while the stop is running.
 */
@Composable
fun StopAllAgentsButton(
    client: HappierClient,
    modifier: Modifier = Modifier,
    stop: suspend () -> StopAllOutcome = { client.stopAllAgents() },
) {
    // Null means no sheet is open, and each assignment recomposes the sheet into the new step.
    var step by remember { mutableStateOf<StopAllStep?>(null) }
    // The scope is tied to this composable, so a stop still running is cancelled if the button
    // leaves the composition.
    val scope = rememberCoroutineScope()
    // STOP_ALL serves as both the tooltip text and the accessibility label set on the Box below.
    Tooltip(STOP_ALL, content = {
        Box(
            modifier
                .size(44.dp)
                .clip(RoundedCornerShape(14.dp))
                .clickable { step = StopAllStep.Ask }
                .semantics { contentDescription = STOP_ALL },
            contentAlignment = Alignment.Center,
        ) {
            // The icon has a null description because the Box's semantics already announce the
            // label, which avoids a double readout.
            Icon(
                Icons.Outlined.StopCircle,
                contentDescription = null,
                Modifier.size(24.dp),
                tint = MaterialTheme.colorScheme.error,
            )
        }
    })

    // While step is null the function returns here and draws no sheet, and cur gives the lambdas
    // below a fixed snapshot of the step.
    val cur = step ?: return
    // Dismissing is ignored while Going, so the sheet cannot be closed before the result arrives;
    // in Ask or Done it resets step to null.
    AdaptiveSheet(onDismiss = { if (cur != StopAllStep.Going) step = null }) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            when (cur) {
                // --- Confirmation step that explains what stopping affects.
                StopAllStep.Ask -> {
                    AppText("Остановить всех агентов?", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(horizontal = 4.dp))
                    // Confirming moves to Going before the coroutine launches, so the sheet locks
                    // before the suspend call starts; keeping closes the sheet.
                    ConfirmRemoveGroup(
                        STOP_ALL_ACTION,
                        onConfirm = {
                            step = StopAllStep.Going
                            scope.launch {
                                // runCatching turns an exception from stop or from words into a
                                // failure result instead of letting it escape the coroutine.
                                val until = runCatching { stop().words() }
                                // Both branches yield a string: on success the outcome's words are
                                // shown as they are, and on failure a prefixed message is built
                                // from ErrorText.of.
                                step = StopAllStep.Done(until.fold(
                                    onSuccess = { it },
                                    onFailure = { "Не получилось: ${ErrorText.of(it)}" },
                                ))
                            }
                        },
                        onKeep = { step = null },
                        note = STOP_ALL_NOTE,
                    )
                }
                // --- Progress while every computer stops its agents.
                StopAllStep.Going -> {
                    AppText("Останавливаю агентов…", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(horizontal = 4.dp))
                    AppText(
                        "Каждый компьютер завершает своих агентов и их фоновую работу.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(horizontal = 4.dp),
                    )
                }
                // --- Show the stop result and how agents can resume.
                is StopAllStep.Done -> {
                    // The result text is carried inside the Done step itself, so nothing beyond
                    // step needs to be remembered.
                    AppText(cur.words, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(horizontal = 4.dp))
                    AppText(
                        "Агенты продолжат только по вашему сообщению или «Продолжить» у задачи.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(horizontal = 4.dp),
                    )
                    // Closing from Done resets step to null, and the next tap starts again at Ask.
                    PillButton("Понятно", { step = null }, Modifier.fillMaxWidth(), kind = ButtonKind.Secondary)
                }
            }
        }
    }
}

const val STOP_ALL = "Стоп всех агентов"
const val STOP_ALL_ACTION = "Остановить всех"
/**
 * This note is shown under the confirm group in the Ask step.
 */
const val STOP_ALL_NOTE =
    "Все агенты остановятся сразу: их ходы, фоновая работа и запущенные ими процессы завершатся, отложенные продолжения снимутся. Сами они не продолжат — только по вашему сообщению. Ассистенты не останавливаются."
