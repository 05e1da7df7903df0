/*
 * Renders one plan or note entry as a tappable list row with a coloured icon tile chosen by
 * attachment kind, a title of up to two lines, a byline and, for pinned entries, a pin icon. The
 * caller supplies today's date, the selection flag and the open callback. Selection only tints the
 * background, and a tap anywhere on the row calls onOpen.
 */
package com.zenmerex.app.ui.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material.icons.automirrored.outlined.StickyNote2
import androidx.compose.material.icons.outlined.Html
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.plans.NoteFiles
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.plans.PlanTime
import com.zenmerex.app.core.plans.PlanWhen
import com.zenmerex.app.ui.chat.formatBytes
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.IconTile
import com.zenmerex.app.ui.plans.PlanByline
import java.time.LocalDate

// Draws one note or plan entry as a tappable row with an icon, a title,
// a byline and an optional pin.
@Composable
internal fun EntryRow(
    item: PlanItem,
    today: LocalDate,
    selected: Boolean,
    where: String?,
    onOpen: () -> Unit,
) {
    // Relative time words are computed only when item.at parses as a date, so an entry without a
    // usable date adds no time part to the byline.
    val hasDate = PlanWhen.parse(item.at) != null
    val relative = if (hasDate) PlanTime.words(item, today) else null
    // A file-note wears the glyph and colour of what it carries; a note or
    // plan without an attachment wears an amber sticky note.
    val kind = item.file?.let(NoteFiles::kindOf)
    // Any kind other than Pdf, Html and Image gets a grey generic file icon.
    val (glyph, hue) =
        when (kind) {
            null -> Icons.AutoMirrored.Outlined.StickyNote2 to Hue.Amber
            NoteFiles.Kind.Pdf -> Icons.Outlined.PictureAsPdf to Hue.Red
            NoteFiles.Kind.Html -> Icons.Outlined.Html to Hue.Blue
            NoteFiles.Kind.Image -> Icons.Outlined.Image to Hue.Green
            else -> Icons.AutoMirrored.Outlined.InsertDriveFile to Hue.Grey
        }
    // Null parts are dropped before joining with a middle dot, so time and file type alone join as
    // two parts with one separator. If all four parts are null the joined string is empty, and
    // ifEmpty turns it into null so PlanByline gets no extra text.
    val info =
        listOfNotNull(
            relative,
            item.file?.let(NoteFiles::typeWord),
            item.file?.size?.let(::formatBytes),
            where,
        ).joinToString(" \u00b7 ").ifEmpty { null }
    // Background and clickable come before padding, so the tint and the touch target cover the
    // row's full padded area, not just its content.
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (selected) Modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.10f)) else Modifier)
            .clickable(role = Role.Button, onClick = onOpen)
            // A list row's minimum height and horizontal inset.
            .heightIn(min = 60.dp)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconTile(icon = glyph, hue = hue)
        // The weight gives the text column all the width left after the tile, which keeps the pin
        // icon at the row's end.
        Column(Modifier.weight(1f).padding(start = 14.dp)) {
            // Two lines, so a long file name, path or question can wrap.
            AppText(
                item.title,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            PlanByline(extra = info, today = today, item = item, modifier = Modifier.padding(top = 2.dp))
        }
        // The pin icon carries a content description so screen readers announce the pinned state.
        if (item.pinned) {
            Icon(
                Icons.Outlined.PushPin,
                contentDescription = "Закреплена",
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
    }
}
