/*
 * Two stateless Compose controls, one for choosing message authors and one for choosing how many
 * recent messages to read. Neither keeps its own state. The caller holds the selected ids and the
 * window count, and must pass the value from onChange back in before the UI changes.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.common.AppChip
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.CircleButton
import com.zenmerex.app.ui.people.PersonAvatar

// ---------------------------------------------------------------------------

/** Выбор авторов: чип на каждого участника, нажатие добавляет или убирает его из выбранных. */
@Composable
internal fun AuthorChips(
    peers: List<TeamPeer>,
    selected: List<String>,
    onChange: (List<String>) -> Unit,
) {
    // One chip per peer, in the order of peers. Ids in selected that match no peer are never
    // shown, and toggles leave them in the list.
    peers.forEach { p ->
        val on = selected.contains(p.id)
        AppChip(
            selected = on,
            onClick = { onChange(if (on) selected - p.id else selected + p.id) },
            leadingIcon = { PersonAvatar(name = p.name, photoPath = p.id, size = 26.dp) },
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Long names are cut to one line with an ellipsis, no wider than 180 dp.
                AppText(p.name, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.widthIn(max = 180.dp))
                // The check icon repeats the chip's own selected state.
                if (on) Icon(Icons.Outlined.Check, null, Modifier.size(16.dp))
            }
        }
    }
}

/** Редактируемое окно «сколько последних сообщений читаем» (от 5 до 200). */
@Composable
internal fun WindowStepper(window: Int, onChange: (Int) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        AppText("Из последних", style = MaterialTheme.typography.bodyMedium)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Disabled at 5, so one tap from 6 sends 5 and the button then greys out. The 5 to 200
            // range is kept only by these enabled flags, not by clamping.
            CircleButton(Icons.Outlined.Remove, "Меньше сообщений", { onChange(window - 1) }, modifier = Modifier.size(36.dp), enabled = window > 5)
            // The minimum width keeps the buttons from shifting as the count changes between one
            // and three digits.
            AppText(
                "$window", modifier = Modifier.widthIn(min = 40.dp), textAlign = TextAlign.Center,
                fontWeight = FontWeight.Bold, fontSize = 18.sp,
            )
            // The same rule holds at the top: 199 steps to 200, then this button is disabled.
            CircleButton(Icons.Outlined.Add, "Больше сообщений", { onChange(window + 1) }, modifier = Modifier.size(36.dp), enabled = window < 200)
        }
    }
}
