/*
 * Draws one file attachment inside a chat bubble: a round button on the left, then the file name,
 * a size line with an optional saved tick, and an optional meta slot at the end. The whole row
 * goes through attachmentClicks with an open handler and the file's actions. The round button and
 * its icon follow the same flags: busy shows a spinner, an unsaved file with a save handler shows
 * a tappable arrow, and anything else shows a plain file icon. Bottom padding depends on whether
 * this row is the last one.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.media.BubbleRoundButton

// Зазоры медиа-контента в пузыре: по бокам и снизу.
private val PadH = 14.dp
/**
 * Used only when the row is last; other rows get 4.dp at the bottom.
 */
private val PadBottom = 6.dp

/** ФАЙЛОВАЯ СТРОКА вложения: иконка = кнопка «Сохранить», имя + размер + статус. */
@Composable
internal fun FileRow(
    file: BubbleFile,
    mine: Boolean,
    ink: Color,
    meta: (@Composable () -> Unit)?,
    last: Boolean,
) {
    // A missing file gets a null open handler, while its actions lambda is still passed through.
    val onOpen = if (file.missing) null else file.onOpen
    // Kept as a local so the null check below smart-casts it and it can go to clickable as a
    // non-null handler.
    val onSave = file.onSave
    Box {
        // При наличии onSave иконка и есть кнопка сохранения.
        Row(
            Modifier.fillMaxWidth().attachmentClicks(
                onOpen = onOpen,
                label = "Открыть файл",
                actions = { file.actions },
            ).padding(start = 10.dp, top = 10.dp, end = PadH, bottom = if (last) PadBottom else 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Пока файл не сохранён — стрелка вниз (тап → onSave), во время загрузки — прогресс,
            // иначе — значок файла.
            BubbleRoundButton(
                mine = mine,
                ink = ink,
                modifier = Modifier
                    .then(
                        if (onSave != null && !file.saved && !file.busy)
                            Modifier.clip(CircleShape).clickable(onClick = onSave)
                        else Modifier,
                    ),
            ) { on ->
                when {
                    // Busy is checked first, so an unsaved file that is loading shows the spinner,
                    // and the modifier above is not clickable at that moment.
                    file.busy -> CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = on,
                        strokeWidth = 2.dp,
                    )
                    // The arrow appears exactly when the button is clickable: a save handler
                    // exists, the file is not saved, and the busy branch did not match.
                    onSave != null && !file.saved -> Icon(
                        Icons.Rounded.ArrowDownward,
                        contentDescription = "Сохранить",
                        modifier = Modifier.size(24.dp),
                        tint = on,
                    )
                    else -> Icon(
                        Icons.AutoMirrored.Outlined.InsertDriveFile,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = on,
                    )
                }
            }
            // Fixed gap between the button and the text; the column after it takes all remaining
            // width through weight(1f).
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                // A missing file's name is dimmed to the same 0.72 alpha as the size line.
                AppText(
                    file.name,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (file.missing) ink.copy(alpha = 0.72f) else ink,
                    fontWeight = FontWeight.SemiBold,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The weighted inner row leaves meta at its own width at the far end. The size
                    // text uses weight with fill=false, so a long size line shrinks and ellipsizes
                    // instead of pushing the tick out.
                    Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                        AppText(
                            fileSizeLine(file),
                            modifier = Modifier.weight(1f, fill = false),
                            style = MaterialTheme.typography.labelSmall,
                            color = ink.copy(alpha = 0.72f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The tick depends only on saved, so a busy file that is already saved
                        // shows both the spinner and the tick.
                        if (file.saved) {
                            // Галка «сохранено» — правее строки размера.
                            Icon(
                                Icons.Rounded.Check,
                                contentDescription = null,
                                modifier = Modifier
                                    .padding(start = 2.dp)
                                    .size(12.dp),
                                tint = ink.copy(alpha = 0.72f),
                            )
                        }
                    }
                    // When meta is null, the inner row still fills the width and nothing follows
                    // it.
                    meta?.invoke()
                }
            }
        }
    }
}
