/*
 * Renders a chat card for one phone action request and sends its taps back to the phone action
 * host. PhoneActionItem collects the host's local flags and notes, an app label for OpenApp
 * requests, the request's result and a clock value. It passes them to PhoneActionCards.card and
 * hands the resulting Card to PhoneActionCardView to draw. The clock value `now` is refreshed at
 * the next future deadline, so the card is rebuilt when its time-dependent wording changes. Taps
 * do nothing while there is no session id.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.outlined.Alarm
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.phone.PhoneActionCards
import com.zenmerex.app.core.phone.PhoneActionCards.Card
import com.zenmerex.app.core.phone.PhoneActionCards.Kind
import com.zenmerex.app.core.phone.PhoneActionHub
import com.zenmerex.app.core.phone.PhoneActions
import com.zenmerex.app.core.phone.PhoneActions.Action
import com.zenmerex.app.core.phone.PhoneActions.Result
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.RowActionButton
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.common.cardColor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

// Chat cards for phone actions (alarm, timer, calendar, open app, settings, call).
private fun iconOf(a: Action) = when (a) {
    is Action.Alarm -> Icons.Outlined.Alarm
    is Action.Timer -> Icons.Outlined.Timer
    is Action.Calendar -> Icons.Outlined.Event
    is Action.OpenApp -> Icons.Outlined.Apps
    is Action.Settings -> Icons.Outlined.Settings
    is Action.Call -> Icons.Outlined.Call
}

/**
 * Draws a Card without deciding anything itself: the kind picks spinner, check or action icon, and
 * the optional subtitle, secondary and primary fields add their rows only when non-null.
 */
@Composable
fun PhoneActionCardView(
    card: Card, action: Action, onPrimary: () -> Unit, onSecondary: () -> Unit,
) {
    val done = card.kind == Kind.Done
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        shape = RoundedCornerShape(16.dp), color = cardColor(),
    ) {
        Row(
            Modifier.heightIn(min = 52.dp).padding(start = 14.dp, top = 10.dp, end = 12.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Doing shows a spinner in the icon slot, so the Done check and the action icon appear
            // only for other kinds.
            if (card.kind == Kind.Doing) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.5.dp)
            else Icon(
                if (done) Icons.Outlined.CheckCircle else iconOf(action), null,
                Modifier.size(22.dp),
                tint = if (done) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(12.dp))
            // The weight takes the width left over after the icon and button, so long titles wrap
            // instead of pushing the primary button off the row.
            Column(Modifier.weight(1f)) {
                AppText(card.title, style = MaterialTheme.typography.bodyLarge)
                card.subtitle?.let {
                    AppText(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                // The secondary line is a tap target for the secondary action.
                card.secondary?.let {
                    TextButton(
                        onClick = onSecondary,
                        modifier = Modifier.heightIn(min = 44.dp), contentPadding = PaddingValues(0.dp),
                    ) { AppText(it) }
                }
            }
            // The gap before the button lives inside this block, so a card with no primary label
            // ends flush without trailing space.
            card.primary?.let {
                Spacer(Modifier.width(12.dp))
                RowActionButton(it, onClick = onPrimary)
            }
        }
    }
}

// Builds the card for one requested phone action and wires its taps to the host:
// primary runs the action, or undoes it once done/unconfirmed; secondary declines it.
@Composable
fun PhoneActionItem(
    request: PhoneActions.Request,
    sessionId: String?, assistantChat: Boolean,
    results: Map<String, Result>,
) {
    // When no host is registered, the flows below fall back to empty maps and the card is built as
    // not runnable.
    val host = PhoneActionHub.host
    // Observe local flags/notes so the card re-renders the instant they change.
    // OpenApp names load on a background thread, not on the UI thread.
    val locals by remember(host) { host?.local ?: MutableStateFlow(emptyMap()) }.collectAsState()
    val notes by remember(host) { host?.notes ?: MutableStateFlow(emptyMap()) }.collectAsState()
    // Keyed on request id and host, so the label reloads for a new request or host; it stays null
    // for non-OpenApp actions and when the lookup throws.
    val label by produceState<String?>(null, request.id, host) {
        if (request.action is Action.OpenApp)
            value = withContext(Dispatchers.Default) {
                runCatching { host?.label(request) }.getOrNull()
            }
    }
    // Refreshes `now` at the next upcoming deadline so time-dependent wording updates;
    // with no future deadline no delay is scheduled.
    var now by remember(request.id) { mutableLongStateOf(System.currentTimeMillis()) }
    val local = locals[request.id]
    // Only deadlines still ahead of `now` count, e.g. deadline now+5000 and local until now-100
    // gives next = now+5000, so the effect below waits 5000 ms.
    val next = listOfNotNull(request.deadline, local?.until).filter { it > now }.minOrNull()
    // Setting `now` after the delay restarts this effect with the new value, so passed deadlines
    // drop out of `next` and the loop stops once none remain.
    LaunchedEffect(request.id, now, next) {
        if (next == null) return@LaunchedEffect
        delay(next - now)
        now = System.currentTimeMillis()
    }
    // The fourth argument is true only when both a host and a session id exist; it tells the card
    // builder whether the action can be acted on.
    val card = PhoneActionCards.card(
        request, now, assistantChat, host != null && sessionId != null,
        locals[request.id], results[request.id], host?.deviceId, notes[request.id], label,
    )
    val action = request.action
    val onPrimary = {
        if (sessionId != null) {
            when (card.kind) {
                // Once the action is Done or Unconfirmed, the primary tap undoes it; for any other
                // kind it runs the action.
                Kind.Done, Kind.Unconfirmed -> host?.undo(sessionId, request)
                else                        -> host?.run(sessionId, request)
            }
        }
        Unit
    }
    // The secondary tap declines the request, and like the primary tap it is ignored when there is
    // no session id.
    val onSecondary = { if (sessionId != null) host?.decline(sessionId, request); Unit }
    PhoneActionCardView(card, action, onPrimary, onSecondary)
}
