/*
 * Renders one row of a store list and formats ISO dates for display. StoreRow lays out a picture,
 * a text column and either a check mark or an open button. Both the row tap and the button call
 * onCard with the item's name. isoDay turns a YYYY-MM-DD string into day, month name and, only for
 * another year, the year. It returns the input unchanged when a field fails to parse.
 */
package com.zenmerex.app.ui.apps

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.ButtonKind
import com.zenmerex.app.ui.common.ButtonSize
import com.zenmerex.app.ui.common.PillButton
import com.zenmerex.app.ui.theme.LocalExtraColors

import java.time.Instant
import java.time.ZoneId

// One store entry: picture, title, description and kind chips; tapping the row opens the
// item's card. Installed items show a check mark instead of the open button.
@Composable
internal fun StoreRow(item: MachineConnectors.StoreItem, onCard: (String) -> Unit) {
    // The whole row is one button target, and the trailing button repeats the same
    // onCard(item.name) call, so either tap opens the card.
    Row(
        Modifier.fillMaxWidth()
            .clickable(role = Role.Button) { onCard(item.name) }
            .padding(start = 16.dp, top = 12.dp, end = 12.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ServerPicture(item.icon, item.title, size = 52.dp)
        // weight(1f) gives the text column all the width left after the picture and the trailing
        // control, so long titles ellipsize instead of pushing the control off.
        Column(
            Modifier.weight(1f).padding(start = 14.dp, end = 8.dp),
        ) {
            AppText(item.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // Blank descriptions are skipped so the chips sit right under the title rather than
            // below an empty line.
            if (item.description.isNotBlank()) {
                AppText(
                    item.description, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium,
                )
            }
            Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Kinds(item.local, item.remote, false)
            }
        }
        if (item.installed) {
            val tone = LocalExtraColors.current
            Icon(
                Icons.Outlined.CheckCircle, contentDescription = "Уже установлен",
                modifier = Modifier.size(28.dp), tint = tone.success,
            )
        } else {
            PillButton(
                "Открыть", onClick = { onCard(item.name) },
                kind = ButtonKind.Secondary, size = ButtonSize.Small,
            )
        }
    }
}

// ISO-дата (`YYYY-MM-DD`) → по-русски: «12 мая»; если год не текущий — с годом: «12 мая 2024».
// Строка, которую не удалось разобрать, возвращается как есть.
fun isoDay(iso: String, thisYear: Int = Instant.ofEpochMilli(System.currentTimeMillis()).atZone(ZoneId.systemDefault()).year): String {
    // Fields are read at fixed offsets (0-3, 5-6, 8-9) and separators are never checked; for
    // "2024-05-12" this gives year 2024, month 5 and day 12.
    val year = iso.take(4).toIntOrNull() ?: return iso
    val month = iso.drop(5).take(2).toIntOrNull() ?: return iso
    // The range check keeps the index month - 1 within 0..11.
    if (month !in 1..12) return iso
    val day = iso.drop(8).take(2).toIntOrNull() ?: return iso
    val name = MONTHS[month - 1]
    // thisYear defaults to the current year in the system time zone. A differing year appends "
    // 2024"; a day parsed from "05" prints as 5.
    val withYear = if (year == thisYear) "" else " $year"
    return "$day $name$withYear"
}
