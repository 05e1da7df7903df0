/*
 * Renders a row of chips under a message, one for each button model: reminder buttons and a
 * read-aloud toggle. For each reminder, MessageButtons.state derives a state from the pending
 * scheduled items and the current time. A local tapped flag then disables the chip from the tap
 * until the item shows up as Put. Tapping a reminder that is not Put calls onPut, and tapping one
 * that is Put calls onOpenScheduled. The read-aloud toggle picks onSpeak or onStopSpeaking from
 * speaking, and it is left out when onSpeak is null.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.outlined.Alarm
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.MessageButton
import com.zenmerex.app.core.model.MessageButtons
import com.zenmerex.app.core.model.ScheduledItem
import com.zenmerex.app.ui.common.AppChip
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.tapClickable
import kotlinx.coroutines.delay

/**
 * Row of buttons under an assistant message — see core.model.MessageButton. [pending]:
 * scheduled items used to derive each reminder button's state.
 */
@Composable
fun MessageButtonsRow(
    buttons: List<MessageButton>,
    pending: List<ScheduledItem>,
    now: Long,
    /** True while read-aloud is currently speaking. */
    speaking: Boolean,
    onPut: (MessageButton.Reminder) -> Unit,
    onOpenScheduled: () -> Unit,
    /** Null hides the read-aloud button. */
    onSpeak: (() -> Unit)?,
    onStopSpeaking: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Buttons are laid out in list order with 8dp gaps, so an empty list gives an empty padded
    // row.
    Row(
        modifier = modifier.padding(start = 16.dp, top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (btn in buttons) when (btn) {
            is MessageButton.Reminder -> {
                // The state is recomputed on every recomposition from pending and now, so the chip
                // flips to Put once the new scheduled item appears in pending.
                val batchState = MessageButtons.state(btn, pending, now)
                // Local optimistic-tap state, keyed by the reminder's local id.
                val localId = btn.localId
                // Keying remember on localId resets the flag if a different reminder takes this
                // slot, while it survives ordinary recompositions.
                var tappedLocal by remember(localId) { mutableStateOf(false) }
                if (tappedLocal) {
                    // The effect exists only while tappedLocal is true. Clearing the flag removes
                    // it from composition and cancels it, and a later tap starts a fresh 8 s
                    // timer.
                    LaunchedEffect(Unit) {
                        // Safety timeout: revert after 8 s so the user can tap again.
                        delay(8_000)
                        tappedLocal = false
                    }
                }
                val isPut = batchState == MessageButtons.ReminderState.Put
                // Past always disables the chip, and a tap disables it until Put. Example: a tap
                // sets tappedLocal while the state is not Put, so the chip is disabled. Once
                // pending holds the item, isPut enables it again and a tap opens the scheduled
                // list. If 8 s pass first, the chip re-enables without being Put.
                val disabled = batchState == MessageButtons.ReminderState.Past || (tappedLocal && !isPut)
                val onClickBtn = {
                    if (isPut) {
                        onOpenScheduled()
                    } else {
                        // The flag is set before onPut so the chip greys out on the next
                        // recomposition, which blocks repeated taps from putting the same reminder
                        // twice.
                        tappedLocal = true
                        onPut(btn)
                    }
                }
                AppChip(
                    selected = isPut,
                    onClick = onClickBtn,
                    label = { AppText(MessageButtons.label(btn, now)) },
                    enabled = !disabled,
                    leadingIcon = {
                        Icon(
                            if (isPut) Icons.Outlined.Check else Icons.Outlined.Alarm,
                            null,
                            Modifier.size(18.dp),
                        )
                    },
                )
            }
            // When onSpeak is null this branch emits nothing, so no read-aloud button appears.
            MessageButton.Speak -> if (onSpeak != null) {
                // Icon-only read-aloud toggle: tonal surface that flips to
                // secondaryContainer while speaking.
                val bgShape = RoundedCornerShape(12.dp)
                val containerColor = if (speaking) {
                    MaterialTheme.colorScheme.secondaryContainer
                } else {
                    MaterialTheme.colorScheme.surfaceContainerHigh
                }
                val description = if (speaking) "Остановить" else "Озвучить"
                // The lambda is rebuilt whenever speaking or either callback changes, so a tap
                // always acts on the current state.
                val buttonOnClick = remember(speaking, onSpeak, onStopSpeaking) {
                    {
                        if (speaking) onStopSpeaking() else onSpeak()
                    }
                }
                // A 32dp tonal surface holds the 18dp icon centred, and its click label is the
                // same text as the icon's content description.
                Surface(
                    modifier = Modifier
                        .size(32.dp)
                        .tapClickable(
                            onClickLabel = description,
                            onClick = buttonOnClick,
                        ),
                    shape = bgShape,
                    color = containerColor,
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        // While speaking the icon shows stop, and otherwise it shows the speaker,
                        // matching the action the tap will take.
                        Icon(
                            if (speaking) Icons.Outlined.Stop else Icons.AutoMirrored.Outlined.VolumeUp,
                            if (speaking) "Остановить" else "Озвучить",
                            Modifier.size(18.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}
