/*
 * Draws one row of an automation's run history inside a grouped list. The run at index i is read
 * from items, and its state picks a Russian label, an icon and a tint. The row shows that label
 * with the run time and any error text. The group position uses list's size, not items'. An open
 * button appears only when the client returns a value for the run, and clicking it passes that
 * value to onOpen.
 */
package com.zenmerex.app.ui.automations

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.HourglassTop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.GroupRow
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.theme.ExtraColors

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Item content of RunHistorySheet's itemsIndexed: one row per automation run.
 */
class RunHistoryItem(
    private val items: List<HappierClient.AutomationRun>,
    private val client: HappierClient,
    private val automation: HappierClient.Automation,
    private val extra: ExtraColors,
    private val list: List<HappierClient.AutomationRun>,
    private val sessionsDelegate: State<*>,
    private val onOpen: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // items[i] throws if i is outside the bounds of items.
        val run = items[i]
        // Read the sessions state so the row recomposes when it changes.
        sessionsDelegate.value
        // A null result hides the open button at the end of the row.
        val s = client.automationRunSession(run, automation)
        // Any state not matched below falls to the else branch and shows as queued. Expired and
        // cancelled runs share an icon and tint but get separate labels.
        val (label, icon, tint) = when (run.state) {
            "succeeded" -> Triple("Выполнено", Icons.Outlined.CheckCircle, extra.success)
            "failed"    -> Triple("Ошибка", Icons.Outlined.ErrorOutline, extra.danger)
            "claimed", "running" -> Triple("Выполняется", Icons.Outlined.HourglassTop, MaterialTheme.colorScheme.primary)
            "expired", "cancelled" -> Triple(if (run.state == "expired") "Истекло" else "Отменено",
                Icons.Outlined.ErrorOutline, MaterialTheme.colorScheme.onSurfaceVariant)
            else         -> Triple("В очереди", Icons.Outlined.HourglassTop, MaterialTheme.colorScheme.onSurfaceVariant)
        }
        GroupRow(i, list.size) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(icon, null, Modifier.size(20.dp), tint = tint)
                Spacer(Modifier.width(10.dp))
                // A weight of 1 lets the text column take the remaining width, which pushes the
                // button to the row's end.
                Column(Modifier.weight(1f)) {
                    // The time comes from startedAt, or from scheduledAt if that is null. It is
                    // read as epoch milliseconds and formatted as day, short Russian month and
                    // 24-hour time.
                    AppText(
                        label + " · " + SimpleDateFormat("d MMM HH:mm", Locale("ru"))
                            .format(Date(run.startedAt ?: run.scheduledAt)),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    (run.errorMessage ?: run.errorCode)?.let { msg ->
                        AppText(msg, color = extra.danger, style = MaterialTheme.typography.bodySmall,
                            maxLines = 3, overflow = TextOverflow.Ellipsis)
                    }
                }
                // The remembered click lambda, keyed on onOpen and a, is rebuilt only when either
                // of them changes.
                s?.let { a ->
                    val onClick = remember(onOpen, a) { { onOpen(a) } }
                    TextButton(onClick, content = { openRunLabel() })
                }
            }
        }
    }
}
