/*
 * Draws one note as a tappable card: the title with a pin icon, then a short body, then a date and
 * author line held at the bottom of the card. Whether the note is a file decides the body: a file
 * shows its type word and formatted size, and any other note shows its card text. A selected card
 * gets 12% of the primary colour blended into the card colour. Tapping anywhere on the card calls
 * onOpen.
 */
package com.zenmerex.app.ui.notes

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.plans.NoteFiles
import com.zenmerex.app.core.plans.Notes
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.ui.chat.formatBytes
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.cardColor
import com.zenmerex.app.ui.plans.PlanByline
import java.time.LocalDate

@Composable
internal fun NoteCard(
    item: PlanItem, date: LocalDate, selected: Boolean, modifier: Modifier,
    onOpen: () -> Unit,
) {
    // Computed once here so the body choice below needs no second lookup.
    val isFile = Notes.isFile(item)
    // Выбранная карточка слегка подкрашивается основным цветом.
    val tint = if (selected) lerp(cardColor(), MaterialTheme.colorScheme.primary, 0.12f) else cardColor()
    CardSurface(modifier, color = tint, onClick = onOpen) {
        Column(Modifier.padding(start = 14.dp, top = 12.dp, end = 10.dp, bottom = 12.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                // Weight 1f lets the title take all width left over after the 16 dp icon, so the
                // icon stays at the right edge even when the title wraps to three lines.
                AppText(
                    item.title, Modifier.weight(1f), fontWeight = FontWeight.SemiBold,
                    maxLines = 3, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleSmall,
                )
                Icon(
                    Icons.Outlined.PushPin, contentDescription = "Закреплена",
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(start = 4.dp).size(16.dp),
                )
            }
            // Тело сцеплено с шапкой (отступ 6), а хвост «дата · автор» прижат
            // к низу карточки. Для файла вместо текста показывается «тип · размер».
            val body = when {
                // A file note whose file is null gets a null body, so the card shows no body text
                // at all.
                isFile -> item.file?.let { f ->
                    "${NoteFiles.typeWord(f)} · ${formatBytes(f.size)}"
                }
                else -> Notes.cardText(item)
            }
            // With a null body the 6 dp gap is skipped too, so the spacer follows the title
            // directly.
            body?.let {
                AppText(
                    it, Modifier.padding(top = 6.dp), maxLines = 5,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The weight takes whatever height the card has to spare and so pushes the byline to
            // the bottom. The 10 dp minimum keeps a gap when there is no spare height.
            Spacer(Modifier.weight(1f).heightIn(min = 10.dp))
            PlanByline(item, date)
        }
    }
}
