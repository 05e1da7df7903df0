/*
 * Builds the AI tiles from a HappierClient's live state. AiTiles collects sessions, account
 * settings and machines as Compose state, derives the assistant list and the computers that are
 * not revoked, and passes them to the list-taking AiTiles overload together with the two callbacks
 * and the busy flag. MoreRings and RingFrame draw 64 dp circles in the limitTrack colour: one
 * labelled with a +n count, the other blank with two narrower bars below it.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.BentoRow
import com.zenmerex.app.ui.common.limitTrack

/**
 * Shows a count of further items, e.g. n = 3 renders "+3" above the caption. n is not checked, so
 * 0 or a negative value is printed as it is.
 */
@Composable
internal fun MoreRings(n: Int, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier.size(64.dp).clip(CircleShape).background(limitTrack()),
            contentAlignment = Alignment.Center,
        ) { AppText("+$n", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleMedium.copy(fontSize = 19.sp), fontWeight = FontWeight.SemiBold) }
        AppText("ещё", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 6.dp))
    }
}

/**
 * A shape with no text: the track colour is read once and used for the circle and both bars, so
 * all three match.
 */
@Composable
internal fun RingFrame(modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        val track = limitTrack()
        Box(Modifier.size(64.dp).clip(CircleShape).background(track))
        Box(Modifier.padding(top = 8.dp).size(width = 48.dp, height = 10.dp).clip(CircleShape).background(track))
        Box(Modifier.padding(top = 6.dp).size(width = 32.dp, height = 8.dp).clip(CircleShape).background(track))
    }
}

@Composable
fun AiTiles(client: HappierClient, onAssistants: () -> Unit, onComputers: () -> Unit, busy: Boolean = false) {
    // Each collectAsState recomposes this function whenever that flow emits.
    val sessions by client.sessions.collectAsState()
    val accountSettings by client.accountSettings.collectAsState()
    val machineMap by client.machines.collectAsState()
    // Rebuilt only when sessions or accountSettings change. A change to machines alone keeps the
    // cached list.
    val assistants = remember(sessions, accountSettings) {
        Assistants.list(sessions.values, accountSettings)
    }
    // Revoked computers are left out of the tiles.
    val machines = machineMap.values.filter { !it.revoked }

    AiTiles(onAssistants, onComputers, assistants, machines, busy)
}
