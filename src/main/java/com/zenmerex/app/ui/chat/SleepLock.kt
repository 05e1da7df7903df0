/*
 * Decides whether the session is in an assistant sleep window and draws the bar that replaces the
 * input while it is. rememberAssistantSleep keeps a clock that ticks every 15 seconds and
 * classifies the session against it with AssistantSleep.of. It returns the window together with
 * the tick time it was judged at. SleepLockBar is a display-only glass bar with a moon icon and
 * the given text.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.assistants.AssistantSleep
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.GlassZone
import com.zenmerex.app.ui.common.glassSurface

import kotlinx.coroutines.delay

/** The session's active sleep window plus the tick time it was classified at, or null. */
@Composable
fun rememberAssistantSleep(info: SessionInfo?): Pair<AssistantSleep.Sleep, Long>? {
    // The first composition is seeded with the current time, so it is classified at once rather
    // than after the first 15-second wait.
    val initial = System.currentTimeMillis()
    val sid = info?.id
    // The session id is the producer key, so switching sessions restarts the ticking loop.
    val now by produceState(initial, sid) {
        while (true) {
            // The loop sleeps first, so the seeded value stands until the first tick; the
            // coroutine is cancelled when this leaves composition.
            delay(15_000)
            value = System.currentTimeMillis()
        }
    }
    // Yields null when there is no session or AssistantSleep.of gives null; otherwise it pairs the
    // window with its tick, e.g. a tick at 60_000 gives (sleep, 60_000).
    return info?.let { AssistantSleep.of(it, now) }?.let { it to now }
}

/** Replaces the input during a sleep window: no send control, just a moon icon
 *  and the given text on a glass surface. */
@Composable
fun SleepLockBar(
    text: String,
    modifier: Modifier = Modifier,
) {
    // The same shape goes to glassSurface and to Surface, so the glass outline and the clip line
    // up.
    val shape = RoundedCornerShape(28.dp)
    // The Surface is transparent so the glassSurface background shows through, and its
    // contentDescription makes the whole bar read out as the text.
    Surface(
        modifier =
            modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp)
                .padding(bottom = 8.dp)
                .glassSurface(
                    shape = shape,
                    color = MaterialTheme.colorScheme.surfaceContainer,
                    zone = GlassZone.Fields,
                ).semantics { contentDescription = text },
        shape = shape,
        color = Color.Transparent,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The null description keeps the text from being announced twice, since the bar
            // already carries it.
            Icon(
                Icons.Outlined.Bedtime,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            AppText(
                text,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
