/*
 * Renders a fixed sample chat preview that shows which earlier messages an assistant receives
 * under a given Sees mode. Peers are sorted by id and trimmed to two, each peer becomes a
 * HistoryExampleRow whose check state comes from the mode and the authors list, and a final row
 * for the user always follows.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.TeamProfiles.Sees
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.fieldColor

/*
 * Sample chat history: up to two peers (sorted by id) followed by the user's own
 * message to the assistant, with a check marking who receives the message.
 */
@Composable
internal fun HistoryExample(assistantName: String, mode: Sees, peers: List<TeamPeer>, authors: List<String>) {
    val c = MaterialTheme.colorScheme
    // Keyed on peers, so the sort and trim rerun only when a different list is passed; with fewer
    // than two peers fewer rows appear, and an empty list leaves just the user's row.
    val examplePeers = remember(peers) { peers.sortedBy { it.id }.take(2) }
    Column(
        modifier = Modifier.fillMaxWidth().background(fieldColor(), RoundedCornerShape(18.dp)).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // SpaceBetween pushes the label to the start and the check legend to the end.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 2.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppText("Пример", style = MaterialTheme.typography.labelMedium, color = c.onSurfaceVariant)
            Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.CheckCircle, null, Modifier.size(14.dp), tint = c.primary)
                AppText("получит", style = MaterialTheme.typography.labelMedium, color = c.onSurfaceVariant)
            }
        }
        // The index picks the sample content: the first peer gets a text message, the second gets
        // a document icon and file name.
        examplePeers.forEachIndexed { i, peer ->
            val isSelected = mode == Sees.Recent || (mode == Sees.Selected && peer.id in authors)
            val text = if (i == 0) "Мангал беру я" else null
            val icon = if (i == 1) Icons.Outlined.Description else null
            HistoryExampleRow(peer, text, icon, if (i == 1) "покупки.pdf" else null, isSelected, false)
        }
        // The user's row is always checked and mentions the assistant; unlike peer rows, it passes
        // true as the last argument.
        HistoryExampleRow(TeamPeer("", "Вы"), "@$assistantName", Icons.Outlined.Image, null, true, true)
    }
}
