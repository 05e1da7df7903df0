package com.zenmerex.app.ui.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.update.NodeUpdateView
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.ItemRow
import com.zenmerex.app.ui.common.LimitBar

/**
 * The confirmation asked when an update is tapped while agents are on the
 * computer. Waiting calls [onWait]; updating now interrupts their answers and
 * calls [onNow]; dismissing the sheet calls [onDismiss].
 */
@Composable
fun BusyUpdateSheet(
    title: String,
    onWait: () -> Unit,
    onNow: () -> Unit,
    onDismiss: () -> Unit,
    who: List<String> = emptyList(),
    /** Going back to an earlier version, not forward to a new one. */
    back: Boolean = false,
) {
    // Computed once so the body text, the wait row and the interrupt detail all name the same
    // agents. It is null for an empty list, so whose is only called with at least one name and
    // every line falls back to generic wording.
    val whose = if (who.isNotEmpty()) NodeUpdateView.whose(who) else null
    AdaptiveSheet(onDismiss = onDismiss) {
        Column(
            Modifier
                .padding(horizontal = 16.dp)
                .padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            AppText(title, Modifier.padding(horizontal = 4.dp), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            AppText(
                // Names the answering agents when they are known.
                if (whose != null) "Сейчас отвечают: $whose."
                else "Агенты на компьютере сейчас отвечают.",
                Modifier.padding(horizontal = 4.dp), color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )

            Group {
                // "они" is used only when the agents were named in the body text above. Otherwise
                // the row says "агенты".
                ItemRow(
                    "Дождаться",
                    (if (back) "Вернётся, когда " else "Обновится, когда ") +
                        (if (whose != null) "они закончат" else "агенты закончат") + " отвечать",
                    Icons.Outlined.Schedule, tint = Hue.Blue, onTap = onWait,
                )
                ActionRow(
                    if (back) "Прервать и вернуть" else "Прервать и обновить",
                    Icons.Outlined.Download, highlighted = true,
                    detail = if (whose != null) "Прервутся ответы: $whose"
                             else "Ответы агентов прервутся",
                    onClick = onNow,
                )
            }
        }
    }
}

/** Remembers one [UpdatePress] across recompositions. */
@Composable
fun rememberUpdatePress(): UpdatePress = remember { UpdatePress() }

/** A node update's action as a button label. */
fun nodeUpdateLabel(
    action: NodeUpdateView.Action,
    /** Whether the update goes back to an earlier version. */
    goingBack: Boolean = false,
): String {
    // ConfirmNow is handled before the when because only its label depends on goingBack. The text
    // matches the interrupt action in BusyUpdateSheet, so the button and the sheet read the same.
    if (action == NodeUpdateView.Action.ConfirmNow) {
        return if (goingBack) "Прервать и вернуть" else "Прервать и обновить"
    }
    // ConfirmNow never reaches this point. Every action not listed, including unknown ones, gets
    // the plain label.
    return when (action) {
        NodeUpdateView.Action.SwitchNow -> "Обновить сейчас"
        NodeUpdateView.Action.Retry -> "Повторить"
        NodeUpdateView.Action.TryAgain -> "Попробовать ещё раз"
        else -> "Обновить"
    }
}

/** When a node update will happen on its own, or null for actions without such a line. */
fun waitingSubtitle(model: NodeUpdateView.Model): String? = when (model.action) {
    NodeUpdateView.Action.SwitchNow -> "Без ожидания связи — если новая версия не выйдет на связь, вернётся прежняя"
    // With no answering agents, the generic wording is used instead of an empty name list.
    NodeUpdateView.Action.ConfirmNow -> {
        // Names the agents being waited for when there are any.
        if (model.answering.isNotEmpty()) "Ждёт, пока закончат отвечать: ${NodeUpdateView.whose(model.answering)}"
        else "Ждёт, пока агенты закончат отвечать"
    }
    else -> null
}

/** Percent as a bar rather than bare digits. */
@Composable
fun UpdateProgressBar(percent: Int) {
    // The float divisor keeps integer division from truncating: 45 becomes 0.45f, where 45 / 100
    // would give 0. The value is passed on without clamping to 0..100.
    LimitBar(
        fraction = percent / 100f,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 10.dp),
    )
}

/** The confirmation asked before going back to an earlier [version]. */
@Composable
fun BackVersionSheet(
    version: String,
    computer: String?,
    onBack: () -> Unit,
    onDismiss: () -> Unit,
) {
    AdaptiveSheet(onDismiss = onDismiss) {
        Column(
            Modifier
                .padding(horizontal = 16.dp)
                .padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            AppText("Вернуть прежнюю версию?", Modifier.padding(horizontal = 4.dp),
                style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            // computer may be null, and NodeUpdateView.backQuestion receives it as is.
            AppText(NodeUpdateView.backQuestion(version, computer), Modifier.padding(horizontal = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
            Group {
                ActionRow(
                    "Вернуть версию $version",
                    Icons.Outlined.Schedule,
                    onClick = onBack,
                )
            }
        }
    }
}
